/*
 * REST endpoints that store and serve files under the configured base path. Uploads are named by
 * the MD5 hash of their content, so identical content in the same folder is written once and then
 * reused. Bucket uploads go under "upload/<bucket>", and getFileWithBucket finds them later by the
 * returned name. The generic /upload goes either to OSS or to a monthly "localfile" folder. Image
 * uploads also produce 2560 and 320 thumbnails, and /image picks one through its size parameter.
 * Every read or write path is normalised and checked to stay inside its root directory before the
 * file is used.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.util.PathSecurityValidator;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.station.core.cache.ParamCache;
import org.station.core.config.BasicConfig;
import org.station.core.oss.FileUpload;
import org.station.core.oss.OssUtil;
import org.station.core.tool.api.R;
import org.station.core.tool.api.ResultCode;
import org.station.core.util.Assert;

/**
 * 通用的文件管理接口<br>
 * 使用的方式为按照桶，也就是模块来进行管理。每个桶内可以存放多个文件。相同的桶内不允许存在同名的文件，文件名在添加的时候由文件的HASH值命名。这样实现了文件的去重。<br>
 */
@RestController
@RequestMapping(value = "/api/main/file", produces = "application/json")
@AllArgsConstructor
@Slf4j
public class CommonFileController {

    /**
     * Supplies getFileBasePath(), the root for every path built in this controller.
     */
    private final BasicConfig config;
    /**
     * Subfolder of the base path that holds the bucket directories.
     */
    private final static String UPLOAD_FILE_STORE_PATH = "upload";
    /**
     * Subfolder used by /upload for local storage. It is also the first segment of the URL that
     * /upload returns.
     */
    private final static String LOCALFILE_STORE_PATH = "localfile";

    /**
     * Lower-case extensions only; isImage lower-cases its argument before the lookup.
     */
    private final static List<String> IMAGE_TYPES = Arrays.asList("png","jpg","jpeg");

    @PostMapping("/upload")
    public R<?> upload(@RequestParam("file") MultipartFile file) throws IOException {
        // Falls back to the form field name when the client sends no original filename. The name
        // is validated before either storage branch runs.
        String basePath = config.getFileBasePath();
        String fileName = file.getOriginalFilename();
        if(Objects.isNull(fileName))
            fileName  = file.getName();

        // 验证原始文件名安全性
        PathSecurityValidator.validatePath(basePath, fileName);

        // Stores through OssUtil when the "qa_export_file_loc" parameter equals "oss", ignoring
        // case, and returns OssUtil's result unchanged. Any other value takes the local branch.
        if("oss".equalsIgnoreCase(ParamCache.getValue("qa_export_file_loc"))){
            return R.DATA(OssUtil.upload(file.getOriginalFilename(), file.getInputStream()));
        }else{

            // 时间部分
            String midPath = new SimpleDateFormat("yyyyMM").format(new Date());

            // 1. 创建目标目录
            File fileDir = Paths.get(basePath, LOCALFILE_STORE_PATH, midPath).toFile();
            // Passes when the directory already exists or mkdirs creates it; otherwise it fails
            // with the directory path in the message.
            Assert.isTrue(fileDir.exists() || fileDir.mkdirs(),
                    String.format("文件目录【{%s}】创建失败", fileDir.getPath()));

            // 2. 取后缀
            String subfix = PathSecurityValidator.getFileExtension(fileName);

            // 3. 计算 MD5 时务必把流关掉！
            String fileMd5;
            // The multipart stream is read twice, once for the hash and once for the copy, so each
            // read opens its own stream and closes it.
            try (InputStream is = file.getInputStream()) {
                fileMd5 = DigestUtils.md5Hex(is);
            }

            // 4. 再次打开新的流做文件复制
            try (InputStream is = file.getInputStream()) {
                String distName = fileMd5 + subfix;
                File imageFile = Paths.get(fileDir.getPath(), distName).toFile();

                // A file with the same hash name already holds the same content, so it is kept and
                // the new stream is left unread.
                if (!imageFile.exists()) {
                    // 再次拷贝（会消耗这个新的流）
                    FileUtils.copyToFile(is, imageFile);
                }

                // Relative URL of the form /localfile/<yyyyMM>/<hash><suffix>. File.getPath joins
                // the parts with the platform separator.
                String fileUrl = "/" + Paths.get(LOCALFILE_STORE_PATH, midPath, distName).toFile().getPath();
                // 5. 返回上传结果
                return R.DATA(new FileUpload(fileName, distName, fileUrl));
            }
        }
    }

    /**
     * 文件下载
     */
    @GetMapping("/excel")
    public void basicDownloadFile(@RequestParam String bucket, @RequestParam String filepath,
                                  @RequestParam(required = false) String fn,
                                  HttpServletResponse response) throws IOException {
        // 限定在基础目录内，防止路径穿越
        Path baseDir = Paths.get(config.getFileBasePath()).toAbsolutePath().normalize();
        // normalize() folds "..", so a bucket of "../other" resolves outside baseDir and the
        // startsWith check below rejects it.
        Path target = baseDir.resolve(bucket).resolve(filepath).normalize();
        Assert.isTrue(target.startsWith(baseDir), "非法的文件路径");
        File file = target.toFile();
        Assert.isTrue(file.exists(), "下载的文件不存在");

        // Status and headers are set before the body is copied, because nothing can change them
        // once the output stream has been written to.
        response.setStatus(ResultCode.SUCCESS.getCode());
        response.setContentType("application/octet-stream");
        fn = StringUtils.isNotBlank(fn) ? fn : file.getName();
        // The disposition header carries the name unencoded. The custom "fn" header carries the
        // same name URL-encoded as UTF-8, for names that do not fit in a raw header.
        response.setHeader("Content-Disposition", "attachment;filename=" + fn);
        response.setHeader("fn", URLEncoder.encode(fn, StandardCharsets.UTF_8));
        try (FileInputStream is = new FileInputStream(file);
                OutputStream os = response.getOutputStream();) {
            IOUtils.copy(is, os);
        }
    }

    
    /**
     * 创建桶目录
     */
    private File buildDirWithBucket(String bucket) {
        // Resolves and checks the bucket directory first, then creates it if needed, so no
        // directory is ever made outside the upload root.
        File fileDir = resolveBucketDir(bucket).toFile();

        Assert.isTrue(fileDir.exists() || fileDir.mkdirs(), String.format("文件目录【{%s}】创建失败", fileDir.getPath()));
        return fileDir;
    }

    /**
     * 取得桶目录，限定在上传目录内
     */
    private Path resolveBucketDir(String bucket) {
        // Builds the upload root and the bucket directory as absolute, normalised paths so the
        // prefix test compares like with like.
        Path uploadDir = Paths.get(config.getFileBasePath(), UPLOAD_FILE_STORE_PATH).toAbsolutePath().normalize();
        Path bucketDir = uploadDir.resolve(bucket).normalize();
        Assert.isTrue(bucketDir.startsWith(uploadDir), "非法的文件路径");
        return bucketDir;
    }

    /**
     * 取得文件
     */
    private File getFileWithBucket(String bucket, String fileName) {
        // 规范化BASE
        String basePath = resolveBucketDir(bucket).toString();
        // The file name is resolved against the already-checked bucket directory by
        // PathSecurityValidator.
        return PathSecurityValidator.getSecurePath(basePath, fileName).toFile();
    }

    /**
     * 通过文件名取得全路径文件
     */
    private File getFileByFileName(String fileName){

        String basePath = config.getFileBasePath();
        // Resolves against the base path itself, not the upload folder, so /download can reach any
        // file under the root by its relative name.
        return PathSecurityValidator.getSecurePath(basePath, fileName).toFile();
    }

    private boolean isImage(String subfix){
        // Throws NullPointerException when given null; callers always pass a substring.
        return IMAGE_TYPES.contains(subfix.toLowerCase());
    }

    @PostMapping("/common/upload")
    public R<?> uploadFile(@RequestParam String bucket, @RequestParam(name = "file") MultipartFile file)
            throws IOException {
        // Returns only the hash-based name. A later /common or /image request must send that name
        // together with the same bucket.
        File storage = buildDirWithBucket(bucket);
        String fileName = file.getOriginalFilename();
        if(Objects.isNull(fileName))
            fileName  = file.getName();

        // 验证原始文件名安全性
        PathSecurityValidator.validatePath(storage.getPath(), fileName);

        String subfix = PathSecurityValidator.getFileExtension(fileName);
        // 计算 MD5 后把流关掉
        String fileMd5;
        try (InputStream is = file.getInputStream()) {
            fileMd5 = DigestUtils.md5Hex(is);
        }

        // 再次打开新的流做文件复制
        try (InputStream is = file.getInputStream()) {
            String distName = fileMd5 + subfix;
            File imageFile = Paths.get(storage.getPath(), distName).toFile();
            if (!imageFile.exists()) {
                FileUtils.copyToFile(is, imageFile);
            }
            return R.DATA(distName);
        }
    }

    @GetMapping("/common")
	public void downloadFile(@RequestParam String bucket, @RequestParam String fileName,
							 HttpServletResponse response) throws IOException {
		// Example: the name "a.PNG" gives the suffix "PNG", which passes isImage and is sent as
		// content type "image/PNG" with its case kept. A name with no dot makes lastIndexOf return
		// -1, so the whole name becomes the suffix and the type stays octet-stream.
		File file = getFileWithBucket(bucket, fileName);
		Assert.isTrue(file.exists(), "文件不存在");
		response.setContentType("application/octet-stream");
        String subfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        if(isImage(subfix)){
            response.setContentType("image/"+subfix);
        }
		try (FileInputStream is = new FileInputStream(file);
				OutputStream os = response.getOutputStream();) {
			IOUtils.copy(is, os);
		}
	}

    @GetMapping("/download")
	public void downloadFile(@RequestParam String fileName,
							 HttpServletResponse response) throws IOException {
		File file = getFileByFileName(fileName);
		Assert.isTrue(file.exists(), "文件不存在");
		response.setContentType("application/octet-stream");
        String subfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        if(isImage(subfix)){
            response.setContentType("image/"+subfix);
        }
		try (FileInputStream is = new FileInputStream(file);
				OutputStream os = response.getOutputStream();) {
			IOUtils.copy(is, os);
		}
	}

    @PostMapping("/image/upload")
    public R<?> imageUploadFile(@RequestParam String bucket, @RequestParam(name = "file") MultipartFile file)
            throws IOException {
        File storage = buildDirWithBucket(bucket);
        String fileName = file.getOriginalFilename();
        if(Objects.isNull(fileName))
            fileName  = file.getName();

        // With no dot in the name, the whole name is taken as the suffix and the image check below
        // rejects it.
        String subfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        Assert.isTrue(isImage(subfix), "图片格式错误");

        // 计算 MD5 后把流关掉
        String fileMd5;
        try (InputStream is = file.getInputStream()) {
            fileMd5 = DigestUtils.md5Hex(is);
        }

        // 再次打开新的流做文件复制
        try (InputStream is = file.getInputStream()) {
            // Stored as <md5>.<suffix>, with the suffix case taken from the upload. Thumbnails get
            // <md5>_<size>.<suffix> in the same bucket.
            String distName = fileMd5 + "." + subfix;
            File imageFile = Paths.get(storage.getPath(), distName).toFile();
            if (!imageFile.exists()) {
                FileUtils.copyToFile(is, imageFile);
                try {
                    // Thumbnails are made only when the original is newly written, so a repeat
                    // upload of the same image reuses the thumbnails already on disk.
                    createThumbnails(imageFile, new int[]{2560, 320}, (size) -> {
                        String name = fileMd5 + "_" + size + "." + subfix;
                        return getFileWithBucket(bucket, name);
                    });
                } catch (IOException | RuntimeException e) {
                    // The original is removed when thumbnail creation fails. Otherwise the exists
                    // check would let a retry skip the thumbnails for good.
                    FileUtils.deleteQuietly(imageFile);
                    throw e;
                }
            }
            return R.DATA(distName);
        }
    }

    @GetMapping("/image")
    public void downloadImageFile(@RequestParam String bucket,
                                  @RequestParam String fileName,
                                  @RequestParam(required = false) Integer size,
                                  HttpServletResponse response) throws IOException {
        // Only 2560 and 320 choose a thumbnail; any other size serves the original. Example:
        // "abc.png" with size 320 becomes "abc_320.png".
        if (Objects.nonNull(size) && (size == 2560 || size == 320)) {
            StringBuilder sb = new StringBuilder(fileName);
            int idx = fileName.lastIndexOf(".");
            Assert.isTrue(idx > -1, "非法的文件名");
            fileName = sb.insert(idx, "_" + size).toString();
        }
        File imageFile = getFileWithBucket(bucket, fileName);
        Assert.isTrue(imageFile.exists(), "图片文件不存在");
        response.setContentType("application/octet-stream");
        String subfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        if(isImage(subfix)){
            response.setContentType("image/"+subfix);
        }
        try (FileInputStream is = new FileInputStream(imageFile);
                OutputStream os = response.getOutputStream();) {
            IOUtils.copy(is, os);
        }
    }

    /**
     * For each size, func maps the size to the target file. A missing source is only logged, while
     * a source that ImageIO cannot decode raises IOException, so the upload rollback runs.
     */
    public void createThumbnails(File src, int[] sizes, Function<Integer, File> func) throws IOException {
        if(!src.exists()){
            log.error("图片{}不存在",src.getName());
            return;
        }
        BufferedImage image = ImageIO.read(src);
        if (image == null) {
            throw new IOException("图片" + src.getName() + "无法解析");
        }
        for(int size : sizes){
            double ratio = compRatio(image,size,size);
            File dist = func.apply(size);
            // The ratio is the same for both axes, so the aspect is kept; compRatio keeps it at
            // 1.0 or less, so images are never enlarged.
            Thumbnails.of(src).scale(ratio).toFile(dist);
            log.debug("缩略图 {} 创建成功", dist.getName());
        }
    }

    /**
     * 对图片尺寸进行判断比较
     */
    private double compRatio(BufferedImage image, float width,float height){
        // Width and height are floats, so the division is done in floating point. Example:
        // 4000x3000 with a bound of 2560 takes the width branch, giving 2560/4000 = 0.64 and a
        // 2560x1920 result.
        double ratio = 1.0;
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        if (imageHeight > imageWidth && imageHeight > height) {
            ratio = height / imageHeight;
        } else if (imageWidth > imageHeight && imageWidth > width) {
            ratio = width / imageWidth;
        } else if (imageHeight > height || imageWidth > width) {
            if (imageHeight > imageWidth) {
                ratio = height / imageHeight;
            } else {
                ratio = width / imageWidth;
            }
        }
        return ratio;
    }

}
