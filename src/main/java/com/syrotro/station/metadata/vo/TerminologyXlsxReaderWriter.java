/*
 * Reads and writes the terminology rule spreadsheet as XLSX. The static read takes the first
 * sheet, checks the header row at index 2 against the TFH titles, then turns each row from index 3
 * onward into a TerminologyFieldRuleVo. Blank module and group names are filled from the rows
 * above them. The write path needs fieldRuleVos set first: write builds the ExcelStyle from the
 * workbook, then adds a sheet with a merged title row, a header row and data rows grouped by
 * module and then by group, merging the repeated names vertically. Every column position comes
 * from a TFH ordinal, so reordering the enum changes both the layout and the parsing.
 */
package com.syrotro.station.metadata.vo;

import com.syrotro.station.metadata.model.TerminologyField;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.Assert;
import org.station.core.mysql.model.BaseDto;
import org.station.core.tool.utils.ExcelStyle;
import org.station.core.tool.utils.ExportUtils;

/**
 * 术语规则表格的读写
 *
 */
public class TerminologyXlsxReaderWriter {

    /**
     * The title goes in row 0, starting at column 0, and its merged region runs across every
     * column.
     */
    private static final Integer firstTitleRowIndex = 0;
    private static final Integer firstTitleCellIndex = 0;

    /**
     * Row 2 holds the column headers and data starts at row 3, so row 1 stays empty as a spacer
     * between the title and the header.
     */
    private static final int dataRowIndex = 2;
    private static final int dataRowStart = 3;

    /**
     * Rules to export; write streams over this list, so it must be set before write is called.
     */
    @Getter
    @Setter
    private List<TerminologyFieldRuleVo> fieldRuleVos;
    /**
     * Created per workbook by beforeWrite; the cell helpers and writer methods read it, so they
     * can only run after write has started.
     */
    private ExcelStyle excelStyle;

    private Cell createCell(Row r, int cellIndex) {
        return createCell(r, cellIndex, excelStyle.getTextLeftStyle());
    }

    private Cell createCell(Row r, int cellIndex, CellStyle style) {
        Cell c = r.createCell(cellIndex);
        c.setCellStyle(style);
        return c;
    }

    private void beforeWrite(Workbook workbook) {
        excelStyle = new ExcelStyle(workbook);
    }

    /**
     * Compares the cell at each TFH ordinal with that column's title and returns false at the
     * first mismatch; columns beyond the last TFH are not checked.
     */
    public static boolean checkHeader(Row row) {
        for (TFH h : TFH.values()) {
            if (!h.title.equals(ExportUtils.getValue(row.getCell(h.ordinal())))) {
                return false;
            }
        }
        return true;
    }

    public static List<TerminologyFieldRuleVo> read(InputStream is) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(is)) {
            Sheet sheet = wb.getSheetAt(0);

            // getLastRowNum is zero-based, so this requires the sheet to reach at least row index
            // 3, the first data row; the Assert throws IllegalArgumentException with the given
            // message.
            Assert.isTrue(sheet.getLastRowNum() >= dataRowStart, "规则数据行为空");
            Assert.isTrue(checkHeader(sheet.getRow(dataRowIndex)), "文件格式错误，请重新导出后编辑再上传");

            int rowNum = sheet.getLastRowNum();
            List<TerminologyFieldRuleVo> infos = new ArrayList<>();
            Row row;
            TerminologyFieldRuleVo entity;
            // Hold the last non-blank module and group names, because write fills only the first
            // row of each merged region. For example, if rows 3 to 5 are merged under module A,
            // rows 4 and 5 read blank and inherit A.
            String lastMN = null, lastGN = null;
            for (int i = dataRowStart; i <= rowNum; i++) {
                row = sheet.getRow(i);
                // Only physically absent rows are skipped; a present row with all-blank cells
                // still yields an entity carrying the inherited names.
                if (row == null) {
                    continue;
                }
                entity = new TerminologyFieldRuleVo();
                String mn = ExportUtils.getValue(row.getCell(TFH.MODULE_NAME.ordinal()));
                lastMN = StringUtils.isNotBlank(mn) ? mn : lastMN;
                entity.setModuleName(lastMN);

                String gn = ExportUtils.getValue(row.getCell(TFH.GROUP_NAME.ordinal()));
                lastGN = StringUtils.isNotBlank(gn) ? gn : lastGN;
                entity.setGroupName(lastGN);

                entity.setFieldName(ExportUtils.getValue(row.getCell(TFH.FIELD_NAME.ordinal())));

                // Optional columns are set only when non-blank, so blank cells leave the entity's
                // default values untouched, whereas the field name is always assigned.
                String value;
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.SOURCE_LEVEL.ordinal())))) {
                    entity.setSourceLevel(value);
                }
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.CALC_LEVEL.ordinal())))) {
                    entity.setCalcLevel(value);
                }
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.SPECIFIC.ordinal())))) {
                    entity.setSpecific(value);
                }
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.PRE_UNITS.ordinal())))) {
                    entity.setPreUnits(value);
                }
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.SOURCE.ordinal())))) {
                    entity.setSource(value);
                }
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.REGULAR.ordinal())))) {
                    entity.setRegular(value);
                }
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.REMARK.ordinal())))) {
                    entity.setRemark(value);
                }
                if (StringUtils.isNotBlank(value = ExportUtils.getValue(row.getCell(TFH.CLASSIFY.ordinal())))) {
                    entity.setClassify(value);
                }
                infos.add(entity);
            }

            return infos;
        }
    }

    public void write(Workbook workbook) {
        beforeWrite(workbook);
        Sheet s = workbook.createSheet("术语集");
        writeTerminologyFields(s, fieldRuleVos);
    }

    private void writeTerminologyFields(Sheet s, List<TerminologyFieldRuleVo> fieldRuleVos) {
        String mainSheetTitle = "术语规则配置";

        // 标题 总体行列合并
        int lastMergedCell = TFH.values().length - 1;
        writeTitle(s, lastMergedCell, mainSheetTitle);

        // 写入列标题
        Row r = s.createRow(dataRowIndex);
        r.setHeightInPoints(excelStyle.getHeadHeight());

        for (TFH h : TFH.values()) {
            Cell c = r.createCell(h.ordinal());
            c.setCellValue(h.getTitle());
            c.setCellStyle(excelStyle.getHeadCellStyle());
            s.setColumnWidth(h.ordinal(), h.getWidth());
        }

        // Sorting by creation time keeps each group's list in that order, but groupingBy collects
        // into hash maps, so modules and groups come out in map order, not creation order. A null
        // module or group name makes groupingBy throw.
        Map<String, Map<String, List<TerminologyFieldRuleVo>>> frvMaps = fieldRuleVos.stream()
                .sorted(Comparator.comparing(BaseDto::getCreateTime))  // 按创建时间正序
                .collect(Collectors.groupingBy(TerminologyField::getModuleName,
                        Collectors.groupingBy(TerminologyField::getGroupName)));

        // mRowIndex and gRowIndex mark the first sheet row of the current module and group;
        // rowIndex is the next row to create.
        int rowIndex = dataRowStart, mRowIndex = dataRowStart, gRowIndex = dataRowStart;
        CellStyle cTextGray = excelStyle.getTextCenterGrayStyle();
        for (String moduleName : frvMaps.keySet()) {
            Map<String, List<TerminologyFieldRuleVo>> gfrvs = frvMaps.get(moduleName);
            for (String groupName : gfrvs.keySet()) {
                List<TerminologyFieldRuleVo> frvs = gfrvs.get(groupName);
                for (TerminologyFieldRuleVo info : frvs) {
                    r = s.createRow(rowIndex++);
                    Cell c = createCell(r, TFH.MODULE_NAME.ordinal(), cTextGray);
                    // After the increment, rowIndex - 1 is the row just created, so the name is
                    // written only on a module's or group's first row. For example, a group
                    // starting at row 3 with three fields fills rows 3 to 5 and shows its name
                    // only on row 3.
                    if (mRowIndex == rowIndex - 1) {
                        c.setCellValue(moduleName);
                    }

                    c = createCell(r, TFH.GROUP_NAME.ordinal(), cTextGray);
                    if (gRowIndex == rowIndex - 1) {
                        c.setCellValue(groupName);
                    }

                    createCell(r, TFH.FIELD_NAME.ordinal(), cTextGray).setCellValue(info.getFieldName());

                    writeRuleData(r, info);
                }

                // A merge is added only when the group spans more than one row. In the example
                // above, rows 3 to 5 are merged and gRowIndex becomes 6.
                if (rowIndex - 1 > gRowIndex) {
                    s.addMergedRegion(new CellRangeAddress(gRowIndex, rowIndex - 1, TFH.GROUP_NAME.ordinal(), TFH.GROUP_NAME.ordinal()));
                }
                gRowIndex = rowIndex;
            }

            if (rowIndex - 1 > mRowIndex) {
                s.addMergedRegion(new CellRangeAddress(mRowIndex, rowIndex - 1, TFH.MODULE_NAME.ordinal(), TFH.MODULE_NAME.ordinal()));
            }
            // The next module starts at the row after this one's last, which is also where its
            // first group begins.
            mRowIndex = rowIndex;
        }
    }

    /**
     * Sets the data row height and writes the eight rule columns centred, starting from
     * SOURCE_LEVEL.
     */
    private void writeRuleData(Row r, TerminologyFieldRuleVo info) {
        r.setHeightInPoints(excelStyle.getDataHeight());
        CellStyle cTextCS = excelStyle.getTextCenterStyle();

        createCell(r, TFH.SOURCE_LEVEL.ordinal(), cTextCS).setCellValue(info.getSourceLevel());
        createCell(r, TFH.CALC_LEVEL.ordinal(), cTextCS).setCellValue(info.getCalcLevel());
        createCell(r, TFH.SPECIFIC.ordinal(), cTextCS).setCellValue(info.getSpecific());
        createCell(r, TFH.PRE_UNITS.ordinal(), cTextCS).setCellValue(info.getPreUnits());
        createCell(r, TFH.SOURCE.ordinal(), cTextCS).setCellValue(info.getSource());
        createCell(r, TFH.REGULAR.ordinal(), cTextCS).setCellValue(info.getRegular());
        createCell(r, TFH.REMARK.ordinal(), cTextCS).setCellValue(info.getRemark());
        createCell(r, TFH.CLASSIFY.ordinal(), cTextCS).setCellValue(info.getClassify());
    }

    /**
     * Merges row 0 from column 0 to lastCell; only the first cell receives the text and the title
     * style.
     */
    private void writeTitle(Sheet s, int lastCell, String title) {
        s.addMergedRegion(new CellRangeAddress(firstTitleRowIndex, firstTitleRowIndex, firstTitleCellIndex, lastCell));
        Row r = s.createRow(firstTitleRowIndex);
        r.setHeightInPoints(excelStyle.getHeadHeight());

        Cell c = r.createCell(firstTitleCellIndex);
        c.setCellValue(title);
        c.setCellStyle(excelStyle.getTitleCellStyle());
    }

    /**
     * The ordinal is the column index shared by checkHeader, read and writeTerminologyFields. The
     * width is passed to POI setColumnWidth in 1/256-character units, so 4500 is about 17.6
     * characters.
     */
    private enum TFH {
        MODULE_NAME("模块名称", 4500),
        GROUP_NAME("分组名称", 4500),
        FIELD_NAME("字段名称", 4500),
        SOURCE_LEVEL("来源分级", 5500),
        CALC_LEVEL("处理分级", 5000),
        SPECIFIC("规格", 4500),
        PRE_UNITS("单位", 4500),
        SOURCE("字段来源", 6000),
        REGULAR("字段规则", 8000),
        REMARK("备注", 8000),
        CLASSIFY("字段分类", 3000);

        private final String title;
        private final int width;

        TFH(String title, int width) {
            this.title = title;
            this.width = width;
        }

        public String getTitle() {
            return title;
        }

        public int getWidth() {
            return width;
        }
    }

}
