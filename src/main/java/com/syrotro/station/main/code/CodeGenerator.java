/*
 * Generates Java sources from text templates on the classpath. main walks the templates folder and
 * one level of subfolders, and passes each template file to generCodeFromTemplate. That method
 * reads the file with loadTemplate, fills in the package, class name, parameter name and entity
 * name placeholders, and hands the text to writeFile. Output goes under the project's
 * target/output directory, which getProjPath finds from where this class was loaded, and each
 * subfolder is mirrored as an output folder of the same name. Any failure is logged and rethrown
 * as IllegalStateException.
 */
package com.syrotro.station.main.code;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.ResourceUtils;

/**
 * 代码自动生成
 *
 */
@Slf4j
public class CodeGenerator {

    public static void main(String[] args) {
        try {
            String templatePath = "classpath:templates";
            String entClassName = "OutputTemplate";
            String entName = "";
            String packageName = "com.syrotro.station.research";
            String outPath = getProjPath() + File.separator + "target" + File.separator + "output";
            File templates = ResourceUtils.getFile(templatePath);
            // If the templates folder cannot be listed, listFiles returns null and requireNonNull
            // fails here, ending the run.
            File[] childrens = Objects.requireNonNull(templates.listFiles());
            for (File f : childrens) {
                if (f.isDirectory()) {
                    // Only files directly inside a subfolder are generated, and their output goes
                    // to a folder named after that subfolder.
                    for (File c : Objects.requireNonNull(f.listFiles())) {
                        generCodeFromTemplate(c, packageName, entClassName, entName, outPath + File.separator + f.getName());
                    }
                } else {
                    generCodeFromTemplate(f, packageName, entClassName, entName, outPath);
                }
            }
            log.info("Success!");
        } catch (Exception e) {
            log.error("Code generation failed", e);
            throw new IllegalStateException("Code generation failed", e);
        }
    }

    /**
     * 获得项目路径
     *
     * @return
     * @throws Exception
     */
    private static String getProjPath() throws Exception {
        String path = CodeGenerator.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // Decodes percent-escapes such as %20 in the location path before it is used as a file
        // path.
        path = URLDecoder.decode(path, "UTF-8");
        File file = new File(path);
        // File drops the trailing slash, so for /work/proj/target/classes/ the parent of the
        // parent is /work/proj, giving /work/proj/target/output in main.
        path = file.getParentFile().getParent();
        // Strips any leftover URL scheme prefix so the result is a plain file path.
        path = path.replace("file:\\", "").replace("file:", "");
        return path;
    }

    private static String loadTemplate(File templatePath) throws Exception {
        StringBuilder content = new StringBuilder();
        FileReader fileReader = new FileReader(templatePath.getPath());
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // Every line, including the last, ends with the platform line separator, whatever line
            // endings the template itself uses.
            content.append(line).append(System.lineSeparator());
        }
        bufferedReader.close();
        fileReader.close();
        return content.toString();
    }

    /**
     * 写入文件，已存在则覆盖
     *
     * @param outPath
     * @param codeContent
     * @throws Exception
     */
    private static void writeFile(String outPath, String codeContent) throws Exception {
        // 已存在则先删除，再创建所需目录
        File file = new File(outPath);
        if (file.exists()) {
            file.delete();
        }
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Append mode writes into the file that was just recreated, so the result holds only this
        // content.
        FileWriter fileWritter = new FileWriter(file.getPath(), true);
        fileWritter.write(codeContent);
        fileWritter.close();
    }

    /**
     * 根据模板生成代码
     *
     * @param template
     * @param packageName
     * @param entClassName
     * @param entName
     */
    private static void generCodeFromTemplate(File template, String packageName, String entClassName, String entName, String outPath) throws Exception {
        String templateContent = loadTemplate(template);
        // Lower-cases the first letter, so OutputTemplate becomes outputTemplate; an empty class
        // name would throw here.
        String entParamName = entClassName.substring(0, 1).toLowerCase()
                + entClassName.substring(1);
        String codeContent = templateContent.replace("{0}", packageName)
                .replace("{1}", entClassName).replace("{3}", entParamName)
                .replace("{2}", entName);
        // With the current settings, a template named M_Service.txt is written as
        // OutputTemplateService.java.
        String outFile = outPath + File.separator + template.getName().replace("M_", entClassName).replace(".txt", ".java");
        log.info("generator {}", outFile);
        writeFile(outFile, codeContent);
    }
}
