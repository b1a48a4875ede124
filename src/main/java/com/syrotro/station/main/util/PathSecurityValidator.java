/*
 * Checks a caller-supplied file path against a base directory before use. getSecurePath rejects,
 * in this order, blank input, text that looks like traversal, extensions outside a fixed
 * whitelist, and any path that normalizes to somewhere outside the base, then returns the absolute
 * normalized path. validatePath runs the same checks and drops the result, and getFileExtension
 * supplies the extension test.
 */
package com.syrotro.station.main.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件路径安全校验器
 *
 */
public class PathSecurityValidator {
    // 定义允许的文件扩展名白名单
    private static final Set<String> ALLOWED_EXTENSIONS =
            Set.of(".jpg", ".jpeg", ".png", ".gif", ".pdf", ".txt", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx");

    // 定义非法路径字符的正则表达式
    private static final Pattern PATH_TRAVERSAL_PATTERN =
            Pattern.compile(".*(\\.\\.[/\\\\]|%2e%2e|%252e|%255c|~).*", Pattern.CASE_INSENSITIVE);


    public static void validatePath(String baseDir, String userPath) {
        // Only the thrown exceptions matter here; the resolved path is discarded.
        getSecurePath(baseDir, userPath);
    }

    /**
     * 从文件名中提取扩展名
     *
     * @param filename 包含路径的文件名
     * @return 文件扩展名（包括点号），如果没有扩展名则返回空字符串
     */
    public static String getFileExtension(String filename) {
        // 找到最后一个点的位置
        int lastDotIndex = filename.lastIndexOf('.');

        // 如果没有找到点或点在字符串末尾，则没有扩展名
        if (lastDotIndex == -1 || lastDotIndex == filename.length() - 1) {
            // For example, "report." and "README" both give an empty string, which is not
            // whitelisted, so getSecurePath rejects them.
            return "";
        }

        // 返回从点到字符串末尾的部分
        return filename.substring(lastDotIndex);
    }

    /**
     * 安全地验证并规范化文件路径
     *
     * @param baseDir 基础路径（应该是可信的）
     * @param userPath 用户提供的路径（需要验证）
     * @return 规范化后的安全路径
     * @throws IllegalArgumentException 如果检测到路径遍历攻击或不安全路径
     */
    public static Path getSecurePath(String baseDir, String userPath) {
        // This must run first: null, empty and whitespace-only paths stop here, and a null would
        // otherwise fail inside getFileExtension.
        if (!StringUtils.isNotBlank(userPath)) {
            throw new IllegalArgumentException("文件路径不能为空");
        }

        // 1. 基本输入验证 - 检查路径遍历尝试
        if (PATH_TRAVERSAL_PATTERN.matcher(userPath).matches()) {
            // matches() tests the whole string, so the leading and trailing .* let a token such as
            // "../" or "%2E%2E" appear anywhere.
            throw new IllegalArgumentException("检测到非法路径字符");
        }

        // 2. 检查文件扩展名
        String fileExtension = getFileExtension(userPath);
        // The lowercase comparison lets "photo.PNG" pass as ".png".
        if (!ALLOWED_EXTENSIONS.contains(fileExtension.toLowerCase())) {
            throw new IllegalArgumentException("不允许的文件类型: " + fileExtension);
        }

        // 3. 规范化基础路径
        Path normalizedBasePath = Paths.get(baseDir).normalize().toAbsolutePath();

        // 4. 解析用户提供的路径
        Path resolvedPath = normalizedBasePath.resolve(userPath).normalize().toAbsolutePath();

        // 5. 验证解析后的路径是否在基础路径内
        if (!resolvedPath.startsWith(normalizedBasePath)) {
            // An absolute userPath is returned unchanged by resolve and fails here unless it lies
            // under the base; startsWith compares whole path elements, so base "/data" rejects
            // "/database/x.txt".
            throw new IllegalArgumentException("路径超出允许的访问范围");
        }
        return resolvedPath;
    }
}
