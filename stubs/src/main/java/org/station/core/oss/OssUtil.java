// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.oss;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.core.env.Environment;
import org.station.core.tool.utils.SpringUtil;

/**
 * Object storage: files are kept in the local folder station.oss.path (application.yml); the link
 * is the file's path under that folder.
 */
public final class OssUtil {
    private OssUtil() {
    }

    private static FileUpload store(String name, InputStream in) throws IOException {
        String base = SpringUtil.getBean(Environment.class).getProperty("station.oss.path", "./data/oss");
        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String ext = FilenameUtils.getExtension(name);
        String fileName = UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
        Path target = Paths.get(base, midPath, fileName);
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        return new FileUpload(name, fileName, "/" + midPath + "/" + fileName);
    }

    public static FileUpload upload(String name, InputStream in) {
        try (in) {
            return store(name, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stores the file; deleteSource removes the original afterwards.
     */
    public static FileUpload upload(File file, boolean deleteSource) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            FileUpload upload = store(file.getName(), in);
            if (deleteSource) {
                Files.deleteIfExists(file.toPath());
            }
            return upload;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
