/*
 * Exercises the file endpoints as admin through two helpers: `upload` sends a multipart part and
 * returns the JSON answer, `download` returns the raw response bytes. Plain uploads return a link
 * under the configured base path, which is compared with the file on disk and read back through
 * the download and excel routes. Bucketed files go through common upload, and images through image
 * upload, whose download takes an optional size for a thumbnail width.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.station.core.config.BasicConfig;

/** Files are kept under station.basic.file-base-path. */
class FileTest extends MainTestSupport {
    @Autowired
    private BasicConfig config;

    /**
     * The multipart part is named "file" and has no content type, so only the name and bytes are
     * given.
     */
    private JsonNode upload(String path, String name, byte[] content) throws Exception {
        return call(admin(multipart(path).file(new MockMultipartFile("file", name, null, content))));
    }

    private byte[] download(MockHttpServletRequestBuilder request) throws Exception {
        // Downloads answer with file contents, so the body is returned as bytes and not parsed as
        // JSON.
        return mvc.perform(admin(request)).andReturn().getResponse().getContentAsByteArray();
    }

    @Test
    void uploadedFilesAreStoredAndDownloaded() throws Exception {
        byte[] text = ("文本" + uid).getBytes(StandardCharsets.UTF_8);
        JsonNode stored = ok(upload("/api/main/file/upload", "a.txt", text));
        String link = stored.get("link").asText();
        // The link is a path relative to the base path, so joining the two finds the stored file,
        // whose bytes must equal the upload.
        assertThat(Files.readAllBytes(Paths.get(config.getFileBasePath(), link))).isEqualTo(text);
        // The download route takes the link without its leading slash.
        assertThat(download(get("/api/main/file/download").param("fileName", link.substring(1)))).isEqualTo(text);
        // With a limit of 3, a link "/b/x/y.txt" splits into "", "b" and "x/y.txt", so the rest of
        // the path stays whole for the filepath parameter.
        String[] parts = link.split("/", 3);
        assertThat(download(get("/api/main/file/excel").param("bucket", parts[1]).param("filepath", parts[2]))).isEqualTo(text);
        // The .sh name is refused with its extension in the message.
        assertThat(refused(upload("/api/main/file/upload", "a.sh", text))).isEqualTo("不允许的文件类型: .sh");
        // A bucket and filepath containing ".." are refused with the path message.
        assertThat(refused(call(admin(get("/api/main/file/excel").param("bucket", "..").param("filepath", "../x.txt")))))
            .isEqualTo("非法的文件路径");

        // Common upload returns the stored name as a plain string in data.
        String name = ok(upload("/api/main/file/common/upload?bucket=docs", "b.txt", text)).asText();
        assertThat(download(get("/api/main/file/common").param("bucket", "docs").param("fileName", name))).isEqualTo(text);
        assertThat(refused(call(admin(get("/api/main/file/common").param("bucket", "docs").param("fileName", "none.txt")))))
            .isEqualTo("文件不存在");
    }

    @Test
    void imagesGetThumbnails() throws Exception {
        BufferedImage image = new BufferedImage(800, 400 + (int) (System.nanoTime() % 100), BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String name = ok(upload("/api/main/file/image/upload?bucket=img", "p.png", png.toByteArray())).asText();

        byte[] full = download(get("/api/main/file/image").param("bucket", "img").param("fileName", name));
        // The stored image is 800 wide; without size it comes back at 800, and size 320 gives a
        // thumbnail 320 wide.
        byte[] small = download(get("/api/main/file/image").param("bucket", "img").param("fileName", name).param("size", "320"));
        assertThat(ImageIO.read(new ByteArrayInputStream(full)).getWidth()).isEqualTo(800);
        assertThat(ImageIO.read(new ByteArrayInputStream(small)).getWidth()).isEqualTo(320);
        // The same PNG bytes under a .txt name are refused, so the name alone makes this upload
        // fail.
        assertThat(refused(upload("/api/main/file/image/upload?bucket=img", "p.txt", png.toByteArray()))).isEqualTo("图片格式错误");
    }
}
