/*
 * Streams search documents into an xlsx workbook, one sheet per configured OutputSheet, and writes
 * it to the option's file path. write splits the docs into chunks of batchSize and picks a layout
 * for each sheet. For each chunk it asks DocsFetch for a header's related docs, keyed by base id.
 * SheetWriter keeps the row and column cursors of one sheet: headers fill rows 0 to 2, data starts
 * at row 3, and the index columns come first. RateCal turns chunk progress into the percentage
 * passed to the caller's consumer.
 */
package com.syrotro.station.research.output;

import com.google.common.collect.Lists;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Slf4j
public class OutputExcelWriter {
    /**
     * Limits of the Excel 2007 format as POI reports them: the last zero-based column and row
     * index and the longest text a cell accepts.
     */
    public static int MAX_COL = SpreadsheetVersion.EXCEL2007.getLastColumnIndex();
    public static int MAX_ROW = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
    public static int MAX_CELL_CHARS = SpreadsheetVersion.EXCEL2007.getMaxTextLength();
    /**
     * Serves as both the doc chunk size and the SXSSF row window. The rows of one chunk therefore
     * stay in memory while each header of a horizontal sheet goes back over them; older rows are
     * flushed to temporary files.
     */
    public static final Integer batchSize = 100;

    private final OutputOption option;
    private final DocsFetch docsFetch;
    private final SXSSFWorkbook workbook;

    public OutputExcelWriter(OutputOption option, DocsFetch docsFetch) {
        this.option = option;
        this.docsFetch = docsFetch;
        this.workbook = new SXSSFWorkbook(batchSize);
    }

    public void write(List<JoinDoc> docs, Consumer<Integer> consumer) throws IOException {
        List<OutputSheet> sheets = this.option.getSheets();

        // This stage gets 90 percent of the progress. For example, with 2 sheets and 1000 docs,
        // 500 done on the second sheet gives (500/1000 + 1) * 90 / 2 = 67.
        RateCal rateCal = new RateCal(sheets.size(), docs.size(), 90);
        // Called once per chunk with the chunk's size. With no docs there are no chunks, so
        // calRate never divides by the zero total.
        Consumer<Integer> rateAction = done -> {
            // 写入excel阶段占整体进度的90%
            rateCal.increaseDoneCount(done);
            int _rate = rateCal.calRate();
            consumer.accept(_rate);
            log.debug("sheet: {}，完成进度: {} / {}; 整体进度: {}%",
                sheets.get(rateCal.sheetIndex).getName(),
                rateCal.doneCount,
                rateCal.totalCount,
                _rate
            );
        };

        // Lists.partition gives consecutive slices of docs; for example, 250 docs become chunks of
        // 100, 100 and 50.
        List<List<JoinDoc>> docChunks = Lists.partition(docs, batchSize);

        try {
            for (OutputSheet st : sheets) {
                log.debug("处理sheet: {}", st.getName());
                SXSSFSheet sheet = this.workbook.createSheet(st.getName());
                SheetWriter sw = new SheetWriter(sheet, option);

                // A single non-horizontal header puts each related doc on its own row.
                // oneToManyInVertical pairs the first two headers row by row. Any other sheet puts
                // every header side by side, each repeated finalRepeat times.
                if (st.getHeaders().size() == 1 && !st.isHorizontal()) {
                    writeSimpleVerticalSheet(st, sw, docChunks, rateAction);
                } else if (st.oneToManyInVertical()) {
                    writeOneManyVerticalSheet(st, sw, docChunks, rateAction);
                } else {
                    writeHorizontalSheet(st, sw, docChunks, rateAction);
                }
                // Moves on to the next sheet's share of progress and resets the done count.
                rateCal.increaseSheetIndex();
            }

            // The workbook is written here and disposed and closed in the finally below, so a writer
            // serves a single write call.
            complete();
        } finally {
            // dispose deletes the temporary files SXSSF wrote for flushed rows; both calls run
            // even when a sheet throws.
            this.workbook.dispose();
            this.workbook.close();
        }
    }

    /**
     * Writes the header once. Then for each chunk it fetches that header's docs and writes one row
     * per fetched doc; writeVertical advances the row cursor itself.
     */
    private void writeSimpleVerticalSheet(OutputSheet st, SheetWriter sw, List<List<JoinDoc>> docChunks, Consumer<Integer> rateAction) {
        OutputHeader first = st.getHeaders().get(0);

        // Columns start right after the index columns. writeHeader and the doc writers move _ci,
        // so it is reset before every header pass and every chunk.
        sw.resetColumnIndex();
        sw.writeHeader(first, 1);

        for (List<JoinDoc> chunk : docChunks) {
            sw.resetColumnIndex();
            sw.writeVertical(first, chunk, this.docsFetch.fetch(chunk, first));
            rateAction.accept(chunk.size());
        }
    }

    /**
     * Only the first two headers are used. The first header's fields come from the chunk doc
     * itself, so only the second header is fetched.
     */
    private void writeOneManyVerticalSheet(OutputSheet st, SheetWriter sw, List<List<JoinDoc>> docChunks, Consumer<Integer> rateAction) {

        OutputHeader first = st.getHeaders().get(0);
        OutputHeader second = st.getHeaders().get(1);

        sw.resetColumnIndex();
        sw.writeHeader(first, 1);
        sw.writeHeader(second, 1);

        for (List<JoinDoc> chunk : docChunks) {
            sw.resetColumnIndex();
            sw.writeOneManyVertical(chunk, first, second, this.docsFetch.fetch(chunk, second));
            rateAction.accept(chunk.size());
        }
    }

    /**
     * Every header is written with its finalRepeat copies. Each chunk then writes all headers
     * across the same rows, and the row cursor moves only after the last header.
     */
    private void writeHorizontalSheet(OutputSheet st, SheetWriter sw, List<List<JoinDoc>> docChunks, Consumer<Integer> rateAction) {

        // write headers
        sw.resetColumnIndex();
        st.getHeaders().forEach(sw::writeHeader);

        // write docs
        for (List<JoinDoc> chunk : docChunks) {
            sw.resetColumnIndex();
            for (OutputHeader header : st.getHeaders()) {
                sw.writeDocsHorizontal(header, chunk, this.docsFetch.fetch(chunk, header));
            }
            // writeDocsHorizontal leaves _ri unchanged, so this step is what puts the next chunk
            // below the current one.
            sw.nextRowIndex(chunk.size());
            rateAction.accept(chunk.size());
        }
    }


    private void complete() throws IOException {
        String filePath = this.option.getFilePath();
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            this.workbook.write(out);
        }
    }


    /**
     * _ri is the next data row and only moves forward. _ci is the next free column; it is reset to
     * the first column after the index columns.
     */
    private static class SheetWriter {
        private final SXSSFSheet sheet;
        private final int indexColumnSize;
        private final List<OutputIndexColumn> indexColumns;
        private int _ri;
        private int _ci;

        SheetWriter(SXSSFSheet sheet, OutputOption option) {
            this.sheet = sheet;
            this.indexColumns = option.getIndexColumns();
            this.indexColumnSize = this.indexColumns.size();

            // Rows 0 to 2 belong to the header, so each index column is merged over those rows and
            // shows its enum name in row 0.
            this._ri = 3; // 从第4行开始, 每次手动+1
            // index column merge
            for (int i = 0; i < this.indexColumnSize; i++) {
                sheet.addMergedRegion(
                    new CellRangeAddress(0, _ri - 1, i, i)
                );
                row(0).createCell(i).setCellValue(this.indexColumns.get(i).name());
            }
        }

        public void resetColumnIndex() {
            this._ci = this.indexColumnSize;
        }

        public void nextRowIndex(int step) {
            this._ri += step;
        }

        /**
         * Returns the existing row or creates it, so several headers can add cells to the same
         * row.
         */
        private SXSSFRow row(int rownum) {
            SXSSFRow row = this.sheet.getRow(rownum);
            return row == null ? this.sheet.createRow(rownum) : row;
        }

        /**
         * Fills the index cells from the chunk doc every time the row is requested. In horizontal
         * mode this happens once per header, and the same values are rewritten.
         */
        private SXSSFRow row(int rownum, JoinDoc doc) {
            SXSSFRow row = this.row(rownum);
            // index info
            for (int i = 0; i < this.indexColumnSize; i++) {
                row.createCell(i).setCellValue(this.indexColumns.get(i).func.apply(doc));
            }
            return row;
        }

        /**
         * Repeated groups are numbered from 1: repeat 3 gives label_1, label_2 and label_3, while
         * a single group keeps the bare label.
         */
        private String headerName(String label, int repeatNum, boolean moreThanOnce) {
            return moreThanOnce ? label + "_" + (repeatNum + 1) : label;
        }


        /**
         * Writes one group starting at cellIndex and returns the column after it; for example, 3
         * fields at column 2 fill columns 2 to 4 and return 5.
         */
        private int writeHeader(DomainInfo domainInfo, List<FieldInfo> fields, int cellIndex, int repeatNum,
                                boolean moreThanOnce) {
            // Rejects a group whose last column would pass the format's last column index, before
            // any cell is written.
            Assert.isTrue(
                cellIndex + fields.size() - 1 <= MAX_COL,
                "excel列数超出最大长度(16384)限制"
            );

            SXSSFRow rowTop = this.row(0);// 分组名称
            SXSSFRow rowSub = this.row(1);// 分组的字段
            SXSSFRow rowTail = this.row(2);// 字段标识

            // A single-field group gets no merged region.
            if (fields.size() >= 2) {
                this.sheet.addMergedRegion(
                    new CellRangeAddress(0, 0,
                        cellIndex, cellIndex + fields.size() - 1)
                );
            }

            // index offset
            rowTop.createCell(cellIndex).setCellValue(headerName(domainInfo.getLabel(), repeatNum, moreThanOnce));
            for (FieldInfo field : fields) {
                int index = cellIndex;
                rowSub.createCell(index).setCellValue(field.getLabel());
                rowTail.createCell(index).setCellValue(field.getName());
                cellIndex++;
            }
            return cellIndex;
        }

        /**
         * Writes the group repeat times back to back and leaves _ci after the last copy; for
         * example, 2 fields repeated 3 times take 6 columns.
         */
        public void writeHeader(OutputHeader header, int repeat) {
            DomainInfo domain = header.getDomain();
            List<FieldInfo> fields = header.getFields();
            int _cis = this._ci;
            boolean moreThanOnce = repeat > 1;
            for (int r = 0; r < repeat; r++) {
                // 更新字段打印index
                _cis = writeHeader(domain, fields, _cis, r, moreThanOnce);
            }
            this._ci = _cis;
        }

        public void writeHeader(OutputHeader header) {
            writeHeader(header, header.finalRepeat());
        }


        /**
         * Copies the doc's content values for the given fields into consecutive cells and returns
         * the next free column. A field absent from content hands null to the formatter.
         */
        private int writeDoc(SXSSFRow row, JoinDoc doc, List<FieldInfo> columns, int cellIndex, JoinDoc coreDoc) {
            Map<String, Object> content = doc.getContent();
            for (FieldInfo field : columns) {
                String column = field.getName();
                Object val = content.get(column);
                // The error names the chunk doc's unique source rather than the related doc's.
                this.checkStringLength(coreDoc.getUniqueSource(), val, doc.getDomainName(), column);
                SXSSFCell cell = row.createCell(cellIndex++);
                // The field's data type formatter decides which setCellValue overload receives the
                // value.
                field.getDataType().formatter().value(
                    val,
                    cell::setCellValue,
                    cell::setCellValue
                );
            }
            return cellIndex;
        }


        /**
         * Writes one row per related doc, each carrying the chunk doc's index values. A chunk doc
         * with no related docs produces no row.
         */
        public void writeVertical(OutputHeader header, List<JoinDoc> chunk, Map<String, List<JoinDoc>> gdocs) {
            List<FieldInfo> columns = header.getFields();

            for (JoinDoc mcdoc : chunk) {
                String historyId = mcdoc.getBaseId();
                List<JoinDoc> docs = gdocs.getOrDefault(historyId, Collections.emptyList());
                for (JoinDoc doc : docs) {
                    SXSSFRow row = row(this._ri++, mcdoc);
                    writeDoc(row, doc, columns, this._ci, mcdoc);
                }
            }
        }

        // 水平方向
        public void writeDocsHorizontal(OutputHeader header, List<JoinDoc> chunk, Map<String, List<JoinDoc>> gdocs) {
            List<FieldInfo> columns = header.getFields();

            // Each chunk doc gets one row from _ri onward, and its related docs fill consecutive
            // groups from _ci. _ri stays put, so later headers reuse the same rows.
            int _ris = this._ri;
            for (JoinDoc mcdoc : chunk) {
                String historyId = mcdoc.getBaseId();
                SXSSFRow row = row(_ris++, mcdoc);
                int _cis = this._ci;

                List<JoinDoc> docs = gdocs.getOrDefault(historyId, Collections.emptyList());
                for (JoinDoc doc : docs) {
                    _cis = writeDoc(row, doc, columns, _cis, mcdoc);
                }
            }
            // _ci moves by the width writeHeader gave this header, fields times finalRepeat,
            // however many docs a row held, so the next header starts under its own header column.
            this._ci += columns.size() * header.finalRepeat();
        }


        // 处理有关联的两张表(一对多)
        public void writeOneManyVertical(List<JoinDoc> chunk, OutputHeader leftHeader, OutputHeader rightHeader,
                                         Map<String, List<JoinDoc>> rightDocs) {
            // Left fields are read from the chunk doc and right fields from each related doc.
            List<FieldInfo> leftColumns = leftHeader.getFields();
            List<FieldInfo> rightColumns = rightHeader.getFields();

            for (JoinDoc mcdoc : chunk) {
                String historyId = mcdoc.getBaseId();
                List<JoinDoc> rdocs = rightDocs.get(historyId);
                // With no related docs, the chunk doc still gets one row holding only its left
                // fields.
                if (CollectionUtils.isEmpty(rdocs)) {
                    SXSSFRow row = this.row(this._ri++, mcdoc);
                    writeDoc(row, mcdoc, leftColumns, this._ci, mcdoc);
                    continue;
                }
                // Writes one row per related doc and repeats the left fields on each; for example,
                // 3 related docs give 3 rows.
                for (JoinDoc rdoc : rdocs) {
                    SXSSFRow row = this.row(this._ri++, mcdoc);

                    int _cis = this._ci;

                    // 1. 主表字段
                    _cis = writeDoc(row, mcdoc, leftColumns, _cis, mcdoc);
                    // 2. 关联表字段
                    writeDoc(row, rdoc, rightColumns, _cis, mcdoc);
                }
            }
        }

        private void checkStringLength(String hid, Object val, String g, String k) {
            // Strings longer than MAX_CELL_CHARS characters abort the whole export instead of being
            // cut short.
            if (val instanceof String && ((String) val).length() > MAX_CELL_CHARS) {
                throw new IllegalArgumentException(
                    String.format("病史:[%s]的字段[%s:%s]长度超出单元格长度限制", hid, g, k)
                );
            }
        }
    }

    /**
     * Each sheet is an equal share of maxRate, and within a sheet progress is doneCount over
     * totalCount.
     */
    private static class RateCal {
        // config
        private final int sheetSize;
        private final int totalCount;
        private final int maxRate;
        // runtime state
        private int sheetIndex;
        private int doneCount;

        private RateCal(int sheetSize, int totalCount, int maxRate) {
            this.sheetSize = sheetSize;
            this.totalCount = totalCount;
            this.maxRate = maxRate;
            this.sheetIndex = 0;
            this.doneCount = 0;
        }

        // 重置doneCount
        public void increaseSheetIndex() {
            this.sheetIndex += 1;
            this.doneCount = 0;
        }

        /**
         * Adds a chunk's size; increaseSheetIndex resets the count to 0.
         */
        public void increaseDoneCount(int count) {
            this.doneCount += count;
        }

        // cal total rate
        public int calRate() {
            // sheetSize, max 90%(配置)
            return (int) (((double) this.doneCount / this.totalCount + this.sheetIndex) * this.maxRate / this.sheetSize);
        }
    }


    /**
     * Returns, for a chunk and a header, that header's docs grouped by base id. The writer looks
     * them up with getBaseId and treats a missing key as no docs.
     */
    public interface DocsFetch {
        Map<String, List<JoinDoc>> fetch(List<JoinDoc> docs, OutputHeader header);
    }
}
