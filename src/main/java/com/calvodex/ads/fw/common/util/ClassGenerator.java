/*
 * Turns a ClassTemplate into a loaded Class in one call. The template's source is written to a
 * .java file and compiled with the JDK's system compiler into the same directory. A new class
 * loader over that directory then loads the class. The shared INSTANCE holds no state. Each call
 * creates its own loader, so generating the same name twice gives two distinct Class objects.
 */
package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Compiles the classes of {@link ClassTemplate}s at run time and loads them.
 */
public class ClassGenerator {

    private static final ClassGenerator INSTANCE = new ClassGenerator();

    public static ClassGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Compiles the template's class into its class file location (a temporary folder when it is
     * not to be kept) and loads it.
     */
    public Class<?> generateClass(ClassTemplate template) {
        try {
            // The template's own location is used only when writeToFile is set and a location is
            // given; otherwise each call gets a fresh temporary directory.
            File directory = template.isWriteToFile() && template.getClassFileLocation() != null
                    ? new File(template.getClassFileLocation()) : Files.createTempDirectory("classes").toFile();
            directory.mkdirs();
            File sourceFile = new File(directory, template.getClassName() + ".java");
            Files.write(sourceFile.toPath(), template.getSource().getBytes(StandardCharsets.UTF_8));
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            if (compiler == null) {
                throw new IllegalStateException("No Java compiler in this runtime");
            }
            // Null streams send compiler messages to the standard streams; a non-zero result means
            // the source had compile errors.
            int result = compiler.run(null, null, null, Arrays.asList("-nowarn", "-d", directory.getPath(), sourceFile.getPath()).toArray(new String[0]));
            if (result != 0) {
                throw new IllegalStateException("Class " + template.getClassName() + " does not compile");
            }
            if (!template.isWriteToFile()) {
                // Only the source file is marked for deletion when the JVM exits; the loader below
                // still reads the class file from this directory.
                sourceFile.deleteOnExit();
            }
            // The parent is this class's loader, so generated code can refer to application
            // classes; the class is loaded by its bare name because the generated source has no
            // package.
            URLClassLoader loader = new URLClassLoader(new URL[] { directory.toURI().toURL() }, ClassGenerator.class.getClassLoader());
            return loader.loadClass(template.getClassName());
        } catch (RuntimeException e) {
            // Runtime exceptions, including the two thrown above, pass through unchanged; only
            // checked ones such as IOException are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Class " + template.getClassName() + " could not be made", e);
        }
    }
}
