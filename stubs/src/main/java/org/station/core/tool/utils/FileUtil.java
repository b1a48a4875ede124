// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Files under the program's folders.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Creates the folder basePath/midPath and returns the path of fileName in it.
     */
    public static String createFilePathDirectory(String basePath, String midPath, String fileName) {
        Path dir = Paths.get(basePath, midPath);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir.resolve(fileName).toString();
    }

    /**
     * Writes the workbook to basePath/bucket/yyyyMM/&lt;timestamp&gt;.xlsx and returns its path
     * relative to basePath/bucket.
     */
    public static String saveExcel(String basePath, String bucket, Workbook workbook) {
        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String fileName = TimestampUtil.nowInReadableWithNano() + ".xlsx";
        String filePath = createFilePathDirectory(Paths.get(basePath, bucket).toString(), midPath, fileName);
        try (OutputStream out = Files.newOutputStream(Paths.get(filePath))) {
            workbook.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return midPath + "/" + fileName;
    }
}
