/*
 * Serves a research module's REST endpoints for CRF spreadsheet templates: a paged list of the
 * caller's own upload records, an xlsx upload that imports rows into a document index, and a
 * download that renders a blank template. The upload path opens the workbook and resolves the
 * index definition and CRF config for the project and event. It passes them to the load service,
 * which sends each parsed source to the index service, then saves the file and records an upload
 * log. The download path wraps the stored CRF config in an inner Excel view. That view builds the
 * main sheet with headers and validations, an optional remark sheet, and one option sheet per
 * distinct dictionary code.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.metadata.service.MetaDicService;
import com.syrotro.station.research.model.CRFExcelUpload;
import com.syrotro.station.research.service.CRFExcelConfigService;
import com.syrotro.station.research.service.CRFExcelLoadService;
import com.syrotro.station.research.service.CRFExcelUploadService;
import com.syrotro.station.research.vo.CRFExcel;
import com.syrotro.station.research.vo.CRFExcelConfigVo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.easydoc.elasticsearch.event.IndexRefreshEvent;
import org.easydoc.index.DocIndexOption;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.internal.IndexDefinition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.document.AbstractXlsxView;
import org.station.core.auth.CurrentUser;
import org.station.core.config.BasicConfig;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;
import org.station.core.tool.dic.TreeDicItem;
import org.station.core.tool.utils.ExportUtils;
import org.station.core.tool.utils.FileUtil;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.tool.utils.SpringUtil;

/**
 * Every mapping under this class produces JSON by default; the template download returns a
 * ModelAndView whose xlsx view writes the response body instead.
 */
@RestController
@RequestMapping(value = "/api/research/crf", produces = MediaType.APPLICATION_JSON_VALUE)
@AllArgsConstructor
@Slf4j
public class CRFTemplateController {
    private final CRFExcelConfigService crfExcelConfigService;
    private final MetaDicService metaDicService;
    private final CRFExcelLoadService loadService;
    /**
     * Receives each source row produced by the load service during upload.
     */
    private final DocIndexService docIndexService;
    private final IndexDefinitionFactory indexDefinitionFactory;
    private final CRFExcelUploadService crfExcelUploadService;
    /**
     * Supplies the base directory under which uploaded workbooks are archived.
     */
    private final BasicConfig basicConfig;

    /**
     * Returns one page of upload log records for the current user.
     */
    @PostMapping("/uplog/page")
    public R<PageResult<CRFExcelUpload>> getCRFExcelUploadPage(@RequestBody PageQuery<CRFExcelUpload> pageQuery) {
        // The caller's user id is written into the query object's createUser before paging, so the
        // filter sent to the service always carries the current user rather than whatever the
        // client sent.
        pageQuery.getOrDefaultQuery(CRFExcelUpload::new).setCreateUser(CurrentUser.getUserIdNonNull());
        return R.DATA(crfExcelUploadService.pageList(pageQuery));
    }

    /**
     * Imports an xlsx CRF workbook into the index for the given project and event, tagging rows
     * with the hospital and uploader.
     */
    @PostMapping("/upload")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<Object> ruleExtInfosUpload(Integer projectId, Integer eventId, Integer hospitalId, @RequestParam("file") MultipartFile file) throws Exception {
        String userId = CurrentUser.getUserIdNonNull();
        // A missing or empty file part fails here with an assertion exception before anything is
        // parsed.
        Assert.isTrue(file != null && !file.isEmpty(), "文件为空");
        String contentType = file.getContentType();
        String fileName = file.getOriginalFilename();
        Assert.isTrue(StringUtils.isNotBlank(fileName), "文件名为空");
        String postfix = ExportUtils.getPostfix(fileName);
        // Both the file extension and the declared MIME type must match xlsx; a correct extension
        // with a different content type is rejected.
        Assert.isTrue("xlsx".equals(postfix) && "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(contentType), "只支持xlsx的文件格式");
        // try-with-resources closes the POI workbook even when loading, saving or logging throws.
        try (XSSFWorkbook wb = new XSSFWorkbook(file.getInputStream())) {
            IndexDefinition definition = indexDefinitionFactory.getByProjectAndEvent(projectId, eventId);
            CRFExcelConfigVo configVo = crfExcelConfigService.findByProjectAndEvent(projectId, eventId);
            List<String> errors = new ArrayList<>();
            // The load service drives the import by calling the first callback per parsed row and
            // the second per error message; its return value is the count stored in the log and
            // returned to the client.
            Integer count = loadService.load(configVo, wb, source -> {
                // Each row is imported as overwritable and stamped with the hospital id and
                // uploader id from this request.
                DocIndexOption option = new DocIndexOption().hospitalId(hospitalId).createUser(userId).overwritable();
                docIndexService.imp(definition, source, option);
            }, errors::add);
            // The index refresh event is published only when at least one row was loaded, so an
            // all-error upload triggers no refresh.
            if (count > 0) {
                SpringUtil.publishEvent(new IndexRefreshEvent(this, definition));
            }
            // The workbook is archived after loading, whatever the count, and the returned path is
            // kept in the log.
            String filePath = FileUtil.saveExcel(this.basicConfig.getFileBasePath(), "crfexcel", wb);
            CRFExcelUpload uplog = new CRFExcelUpload();
            uplog.setProjectId(projectId);
            uplog.setEventId(eventId);
            uplog.setHospitalId(hospitalId);
            uplog.setFileName(fileName);
            uplog.setFilePath(filePath);
            uplog.setUpCount(count);
            // Collected error messages are stored as a JSON array string; with no errors this is
            // an empty array.
            uplog.setErrorCsv(JsonUtil.toJSONString(errors));
            uplog.setCreateUser(userId);
            this.crfExcelUploadService.insertOne(uplog);
            // A non-negative count (including zero) is returned as the data; a negative count
            // returns the error list instead.
            return count > -1 ? R.DATA(count) : R.DATA(errors);
        }
    }

    /**
     * Downloads a blank xlsx template built from the CRF config stored for the project and event.
     */
    @GetMapping("/template")
    public ModelAndView exportTemplateFile(Integer projectId, Integer eventId) {
        CRFExcelConfigVo configVo = crfExcelConfigService.findByProjectAndEvent(projectId, eventId);
        // An unconfigured project/event pair fails with an assertion exception instead of
        // producing an empty workbook.
        Assert.notNull(configVo, "CRF模版未配置");
        // The config's name becomes the download file name; the view adds the .xlsx suffix.
        return new ModelAndView(new CRFExcelView(configVo.getConfig(), configVo.getName()));
    }

    /**
     * Non-static inner class so handleColumn can use the controller's metaDicService; each
     * instance renders one template and keeps per-render state in its fields.
     */
    public class CRFExcelView extends AbstractXlsxView {
        private final CRFExcel crfExcel;
        private final String fileName;
        private XSSFFont headFont;
        private XSSFFont requireFont;
        private XSSFFont subFont;
        /**
         * Dictionary codes already given an option sheet in this render, so a code used by several
         * columns yields a single sheet.
         */
        private final List<String> optionCodes = new ArrayList<>(8);

        /**
         * fileName is the bare template name; ".xlsx" is appended here, so "Visit1" becomes
         * "Visit1.xlsx".
         */
        public CRFExcelView(CRFExcel crfExcel, String fileName) {
            this.crfExcel = crfExcel;
            this.fileName = fileName + ".xlsx";
        }

        /**
         * Called by Spring's AbstractXlsxView with a fresh XSSF workbook, which the parent class
         * writes to the response after this returns.
         */
        @Override
        protected void buildExcelDocument(@NonNull Map<String, Object> model, @NonNull Workbook workbook, @NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws Exception {
            XSSFWorkbook wb = (XSSFWorkbook) workbook;
            // The UTF-8 bytes of the name are reinterpreted as ISO-8859-1 so the raw UTF-8 bytes
            // pass through the header unchanged for clients that decode them as UTF-8.
            String fn = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=\"" + fn + "\"");
            // A second "fn" header carries the URL-encoded name, giving clients an ASCII-safe copy
            // of non-Latin names.
            response.setHeader("fn", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
            write(wb);
        }

        /**
         * Builds the whole template; the three font fields must be created here first because the
         * style helpers and handleColumn read them.
         */
        public void write(XSSFWorkbook workbook) {
            // POI row heights are in twentieths of a point, so 600 is a 30-point header row.
            final short headHeight = 600;
            this.headFont = workbook.createFont();
            this.headFont.setFontName("宋体");
            this.headFont.setBold(true);
            this.headFont.setFontHeightInPoints((short) 12);
            // 星号
            this.requireFont = workbook.createFont();
            this.requireFont.setFontName("宋体");
            this.requireFont.setBold(true);
            this.requireFont.setColor((short) 10);
            // 下标字体
            this.subFont = workbook.createFont();
            this.subFont.setFontName("宋体");
            this.subFont.setBold(true);
            // Type offset 2 is POI's subscript setting, used for the labelSub part of a header.
            this.subFont.setTypeOffset((short) 2);

            XSSFSheet s1 = workbook.createSheet("Sheet1");
            // Freezes the first collFixed columns and no rows; for collFixed 2, columns A and B
            // stay visible while scrolling right.
            if (crfExcel.getCollFixed() != null && crfExcel.getCollFixed() > 0) {
                s1.createFreezePane(crfExcel.getCollFixed(), 0, crfExcel.getCollFixed(), 0);
            }
            // 写表头
            int ri = 0;
            // Only headRows values 1 and 2 write a header; any other value, null included, leaves
            // the sheet without header rows, so ri stays 0.
            if (Objects.equals(crfExcel.getHeadRows(), 1)) {
                int sci = 0;
                int tri = ri++;
                Row rowTop = s1.createRow(tri);
                rowTop.setHeight(headHeight);
                for (CRFExcel.FColumn c : crfExcel.getColumns()) {
                    handleColumn(workbook, s1, rowTop, c, tri, sci++);
                }
            } else if (Objects.equals(crfExcel.getHeadRows(), 2)) {
                // Two-row header: row 0 holds group labels that span several columns, and row 1
                // holds one field label per column.
                int tri = ri++;
                int sri = ri++;
                int tci = 0, sci = 0;
                Row rowTop = s1.createRow(tri);
                rowTop.setHeight(headHeight);
                Row rowSub = s1.createRow(sri);
                rowSub.setHeight(headHeight);
                for (CRFExcel.FColumn c : crfExcel.getColumns()) {
                    // Only the column that opens a group carries merge; its label is merged
                    // rightward over merge columns. For example, merge 3 at column index 4 spans
                    // columns 4 to 6 of the top row.
                    if (c.getMerge() != null && c.getMerge() > 1) {
                        // Borders are set through RegionUtil on the merged region because a style
                        // on the first cell alone would not outline the whole span.
                        CellRangeAddress region = new CellRangeAddress(tri, tri, tci, tci + c.getMerge() - 1);
                        s1.addMergedRegion(region);
                        RegionUtil.setBorderTop(BorderStyle.THIN, region, s1);
                        RegionUtil.setBorderBottom(BorderStyle.THIN, region, s1);
                        RegionUtil.setBorderLeft(BorderStyle.THIN, region, s1);
                        RegionUtil.setBorderRight(BorderStyle.THIN, region, s1);
                        Cell topCell = rowTop.createCell(tci);
                        topCell.setCellStyle(topCellStyle(workbook));
                        topCell.setCellValue(c.getLabelTop());
                    }
                    // tci advances by one per column, not by merge, so the group columns that
                    // follow (without merge) simply leave their top cells empty.
                    tci++;
                    handleColumn(workbook, s1, rowSub, c, sri, sci++);
                }
            }
            // Example Info
            if (Boolean.TRUE.equals(crfExcel.getExampled())) {
                // The optional example row sits right under the header and uses the requireFont
                // style; it therefore falls inside the validation range that handleColumn starts
                // at rowIndex + 1.
                Row eRow = s1.createRow(ri++);
                CellStyle exampleCS = exampleCellStyle(workbook);
                int ci = 0;
                for (CRFExcel.FColumn c : crfExcel.getColumns()) {
                    String value = c.getValue() != null ? c.getValue() : "";
                    Cell cell = eRow.createCell(ci++);
                    cell.setCellValue(value);
                    cell.setCellStyle(exampleCS);
                }
                // One extra cell past the last column holds the note telling users to delete the
                // example row before import.
                Cell lastECell = eRow.createCell(ci++);
                lastECell.setCellValue("示例病例，导入时请删除");
                lastECell.setCellStyle(exampleCS);
            }
            // 填写说明
            if (Boolean.TRUE.equals(crfExcel.getRemarked())) {
                writeRemarkSheet(workbook);
            }
        }

        /**
         * Builds the instructions sheet: a fixed four-column header, an optional merged intro row,
         * then one row per remark numbered from 1.
         */
        private void writeRemarkSheet(XSSFWorkbook workbook) {
            int rri = 0;
            XSSFSheet s2 = workbook.createSheet("填写说明");
            Row head = s2.createRow(rri++);
            head.setHeight((short) 600);
            CellStyle rhCS = remakHeadCellStyle(workbook);
            Cell cell0 = head.createCell(0);
            cell0.setCellValue("序号");
            cell0.setCellStyle(rhCS);
            // Column widths are in 1/256 of a character, so 1500 is about six characters and 40000
            // about 156.
            s2.setColumnWidth(0, 1500);
            Cell cell1 = head.createCell(1);
            cell1.setCellValue("字段");
            cell1.setCellStyle(rhCS);
            s2.setColumnWidth(1, 8000);
            Cell cell2 = head.createCell(2);
            cell2.setCellValue("必填");
            cell2.setCellStyle(rhCS);
            s2.setColumnWidth(2, 1500);
            Cell cell3 = head.createCell(3);
            cell3.setCellValue("填写说明");
            cell3.setCellStyle(rhCS);
            s2.setColumnWidth(3, 40000);
            // 输出顶部文字说明
            if (StringUtils.isNotBlank(crfExcel.getRemarkIt())) {
                final int iri = rri++;
                Row iRow = s2.createRow(iri);
                // remarkHt counts 20-point lines (400 twips each); a value of 3 gives a 60-point
                // intro row.
                iRow.setHeight((short) (crfExcel.getRemarkHt() * 400));
                // The intro text is merged across all four columns, A to D, of its row.
                s2.addMergedRegion(new CellRangeAddress(iri, iri, 0, 3));
                Cell iCell = iRow.createCell(0);
                iCell.setCellValue(crfExcel.getRemarkIt());
                iCell.setCellStyle(remarkItCellStyle(workbook));
            }
            // 输出填写说明
            int seq = 1;
            CellStyle rcs = remarkCellStyle(workbook);
            for (CRFExcel.FRemark remark : crfExcel.getRemarks()) {
                // rri is incremented as the row is created, so inside this loop the current row
                // index is rri - 1.
                Row row = s2.createRow(rri++);
                Cell cell = row.createCell(0);
                cell.setCellValue(seq++);
                cell.setCellStyle(rcs);
                cell = row.createCell(1);
                cell.setCellValue(remark.getLabel());
                cell.setCellStyle(rcs);
                cell = row.createCell(2);
                cell.setCellValue(remark.getRequire());
                cell.setCellStyle(rcs);
                cell = row.createCell(3);
                cell.setCellStyle(rcs);
                Integer cross = remark.getCross();
                // Only a remark with cross above zero writes its text; rows with cross 0 are meant
                // to lie inside an earlier remark's merged cell and stay blank.
                if (remark.getCross() > 0) {
                    cell.setCellValue(remark.getRemark());
                    if (remark.getCross() > 1) {
                        // Merges column D from the current row down over cross rows: a remark at
                        // row 4 (rri now 5) with cross 3 merges rows 4 to 6.
                        s2.addMergedRegion(new CellRangeAddress(rri - 1, rri + cross - 2, 3, 3));
                    }
                }
                // rows is a height in 20-point lines; when null the row keeps the default height.
                if (remark.getRows() != null) {
                    row.setHeight((short) (remark.getRows() * 400));
                }
            }
        }

        /**
         * Writes one field's header cell at (rowIndex, cellIndex), then sets column width, hover
         * note, input validation or default format, and the option lookup sheet.
         */
        private void handleColumn(XSSFWorkbook workbook, XSSFSheet s1, Row row, CRFExcel.FColumn c, int rowIndex, int cellIndex) {
            // Validation covers rows rowIndex + 1 through 5000 in this column, so rows beyond 5000
            // are unchecked.
            final int endRow = 5000;
            XSSFRichTextString rts = new XSSFRichTextString("");
            // Required fields get a leading asterisk in requireFont, followed by the label in
            // headFont.
            if (BooleanUtils.isTrue(c.getRequired())) {
                rts.append("*", requireFont);
            }
            String label = c.getLabel();
            // A unit goes on a second line in brackets, and the shared header row is raised to 40
            // points; any column with a unit thus raises the whole row.
            if (StringUtils.isNotBlank(c.getUnit())) {
                label = label + "\r\n(" + c.getUnit() + ")";
                row.setHeight((short) 800);
            }
            rts.append(label, headFont);
            if (StringUtils.isNotBlank(c.getLabelSub())) {
                rts.append(c.getLabelSub(), subFont);
            }
            if (StringUtils.isNotBlank(c.getLabelPost())) {
                rts.append(c.getLabelPost(), headFont);
            }
            Cell cell = row.createCell(cellIndex);
            cell.setCellStyle(headCellStyle(workbook));
            cell.setCellValue(rts);
            // A width of zero or less keeps the sheet's default width; positive widths are in
            // 1/256 of a character.
            if (c.getWidth() > 0) {
                s1.setColumnWidth(cellIndex, c.getWidth());
            }
            // A description is attached as a cell note on the header cell itself.
            if (StringUtils.isNotBlank(c.getDescription())) {
                XSSFDrawing patr = s1.createDrawingPatriarch();
                XSSFComment comment = patr.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, cellIndex, rowIndex, cellIndex, rowIndex));
                comment.setString(new XSSFRichTextString(c.getDescription()));
            }
            // 设置类型限制
            String[] options = c.getOptions();
            // The validation branches are exclusive, in order: explicit option list, date format,
            // decimal, integer, else plain text.
            if (options != null && options.length > 0) {
                addDataValidation(s1, rowIndex + 1, endRow, cellIndex, "您输入的内容，不符合限制条件。", helper -> helper.createExplicitListConstraint(options));
            } else if (StringUtils.isNotBlank(c.getDateFormat())) {
                // With BETWEEN, dates must fall from 1900-01-01 through 9999-12-31.
                addDataValidation(s1, rowIndex + 1, endRow, cellIndex, "请输入【" + c.getDateFormat() + "】格式的日期。", helper -> helper.createDateConstraint(DataValidationConstraint.OperatorType.BETWEEN, "Date(1900, 1, 1)", "Date(9999, 12, 31)", c.getDateFormat()));
            } else if (BooleanUtils.isTrue(c.getAsFloat())) {
                // Without a minValue the bound is Integer.MIN_VALUE; with minValue 0 the rule is
                // "greater than 0", so 0 itself is rejected, and the message reads 请输入大于0的数字型数据。.
                Integer min = Objects.nonNull(c.getMinValue()) ? c.getMinValue() : Integer.MIN_VALUE;
                String msg = "请输入" + (Objects.nonNull(c.getMinValue()) ? "大于" + c.getMinValue() + "的" : "") + "数字型数据。";
                addDataValidation(s1, rowIndex + 1, endRow, cellIndex, msg, helper -> helper.createNumericConstraint(DataValidationConstraint.ValidationType.DECIMAL, DataValidationConstraint.OperatorType.GREATER_THAN, String.valueOf(min), String.valueOf(min)));
            } else if (BooleanUtils.isTrue(c.getAsInt())) {
                // Integer columns get a default "0" number format on the whole column in addition
                // to the INTEGER greater-than rule below.
                CellStyle style = workbook.createCellStyle();
                XSSFDataFormat format = workbook.createDataFormat();
                style.setDataFormat(format.getFormat("0"));
                s1.setDefaultColumnStyle(cellIndex, style);
                Integer min = Objects.nonNull(c.getMinValue()) ? c.getMinValue() : Integer.MIN_VALUE;
                String msg = "请输入" + (Objects.nonNull(c.getMinValue()) ? "大于" + c.getMinValue() + "的" : "") + "整数型数据。";
                addDataValidation(s1, rowIndex + 1, endRow, cellIndex, msg, helper -> helper.createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER, DataValidationConstraint.OperatorType.GREATER_THAN, String.valueOf(min), String.valueOf(min)));
            } else {
                // Columns with no rule get text format "@", so typed values such as leading-zero
                // codes stay text rather than numbers.
                CellStyle style = workbook.createCellStyle();
                XSSFDataFormat format = workbook.createDataFormat();
                style.setDataFormat(format.getFormat("@"));
                s1.setDefaultColumnStyle(cellIndex, style);
            }
            // 选项
            String optionCode = c.getOptionCode();
            // An option sheet is built the first time a code appears; later columns with the same
            // code reuse it.
            if (StringUtils.isNotBlank(optionCode) && !optionCodes.contains(optionCode)) {
                optionCodes.add(optionCode);
                List<TreeDicItem> optionDics = metaDicService.findAllByCode(optionCode);
                String desc = c.getDescription();
                // The sheet name is the description's text after its last "【", minus the final
                // character; for "见【性别】" the sheet is named "性别". The description must be present
                // for an option-coded column.
                String sn = desc.substring(desc.lastIndexOf("【") + 1, desc.length() - 1);
                XSSFSheet s2 = workbook.createSheet(sn);
                int ri = 0;
                // optionPick 1 writes "label(value)" in column A; any other value, null included,
                // writes label in A and value in B.
                Integer pick = c.getOptionPick();
                s2.setColumnWidth(0, 15000);
                s2.setColumnWidth(1, 15000);

                for (TreeDicItem dic : optionDics) {
                    // pick 为 1 时标签与值合并写入一列，否则标签和值分两列
                    if (Objects.equals(pick, 1)) {
                        String lv = dic.label() + "(" + dic.value() + ")";
                        s2.createRow(ri++).createCell(0).setCellValue(lv);
                    } else {
                        Row r = s2.createRow(ri++);
                        r.createCell(0).setCellValue(dic.label());
                        r.createCell(1).setCellValue(dic.value());
                    }
                }
            }
        }

        /**
         * 字段标签的样式
         */
        public CellStyle headCellStyle(Workbook workbook) {
            // Each call adds a new style to the workbook; the header font is supplied through rich
            // text, not this style.
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setWrapText(true);
            return cellStyle;
        }

        /**
         * 归属标签的样式
         */
        public CellStyle topCellStyle(Workbook workbook) {
            // Uses headFont, so it must only be called after write() has created that font.
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFont(headFont);
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            return cellStyle;
        }

        /**
         * 示例病例行的样式
         */
        public CellStyle exampleCellStyle(Workbook workbook) {
            // Shares requireFont with the asterisk; it is read in write() only after that font is
            // created.
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFont(requireFont);
            return cellStyle;
        }

        /**
         * 填写说明页顶部文字说明的样式
         */
        public CellStyle remarkItCellStyle(Workbook workbook) {
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFont(requireFont);
            cellStyle.setWrapText(true);
            cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            return cellStyle;
        }

        /**
         * 填写说明页的单元格样式
         */
        public CellStyle remarkCellStyle(Workbook workbook) {
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setWrapText(true);
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
            cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            return cellStyle;
        }

        /**
         * 填写说明页表头的样式
         */
        public CellStyle remakHeadCellStyle(Workbook workbook) {
            // Creates its own bold font rather than reusing headFont, and fills the header cells
            // solid yellow.
            CellStyle cellStyle = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setFontName("宋体");
            font.setBold(true);
            cellStyle.setFont(font);
            cellStyle.setWrapText(true);
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            return cellStyle;
        }

        /**
         * Adds a validation rule to rows startRow to endRow of a single column; the function picks
         * the constraint type from the sheet's helper.
         */
        public void addDataValidation(Sheet sheet, int startRow, int endRow, int cell, String msg, Function<DataValidationHelper, DataValidationConstraint> fun) {
            DataValidationHelper help = sheet.getDataValidationHelper();
            // The constraint is built from this sheet's own helper so it matches the sheet's
            // validation implementation.
            DataValidation dataValidation = help.createValidation(fun.apply(help), new CellRangeAddressList(startRow, endRow, cell, cell));
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
            // Blank cells pass, so optional fields may be left empty; a non-empty value that
            // breaks the rule shows the error box with msg.
            dataValidation.setEmptyCellAllowed(true);
            dataValidation.setShowPromptBox(true);
            dataValidation.createErrorBox("错误提示", msg);
            sheet.addValidationData(dataValidation);
        }
    }
}
