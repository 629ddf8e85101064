/*
 * Tests JsseBootstrap's class loader by building a class directory, a resource jar and an
 * extension directory under target, passing their paths to Main as wren.* properties through
 * Jvm.run, and searching the returned text. makePaths must run first, because run reads the static
 * File fields it sets. Main reports which loader defined each class, whether that loader became
 * the context loader, and which handler served a jar resource. The second test adds a security
 * manager and a policy, and expects refusals and failures.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JsseBootstrapTest {
    static File pathDir;
    static File pathJar;
    static File extDir;

    /** Compiles a public class of the given name whose toString gives the text. */
    static void compile(File dir, String name, String text) throws Exception {
        // The text goes into a Java string literal unescaped, so it must contain no quotes or
        // backslashes; the compiler returns 0 only on success.
        File source = new File(Files.createTempDirectory(Path.of("target"), "src").toFile(), name + ".java");
        Files.writeString(source.toPath(), "public class " + name + " { public String toString() { return \"" + text + "\"; } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
    }

    @BeforeAll
    static void makePaths() throws Exception {
        File root = Files.createTempDirectory(Path.of("target"), "bootstrap").toFile();
        pathDir = new File(root, "classes");
        extDir = new File(root, "ext");
        pathDir.mkdirs();
        extDir.mkdirs();
        compile(pathDir, "OnPath", "loaded from the path");
        // InExtension and NotAManager are compiled outside pathDir and reach the loader only
        // through ext.jar, so the loader name printed for InExtension shows which path served it.
        File extClasses = new File(root, "extclasses");
        extClasses.mkdirs();
        compile(extClasses, "InExtension", "loaded from an extension jar");
        compile(extClasses, "NotAManager", "no security manager");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(extDir, "ext.jar")))) {
            for (String name : new String[] {"InExtension.class", "NotAManager.class"}) {
                jar.putNextEntry(new JarEntry(name));
                jar.write(Files.readAllBytes(new File(extClasses, name).toPath()));
            }
        }
        // The class path pairs the class directory with this jar, whose only entry is the text
        // that Main reads back as a resource.
        pathJar = new File(root, "resources.jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(pathJar))) {
            jar.putNextEntry(new JarEntry("data/greeting.txt"));
            jar.write("resource from a jar".getBytes());
        }
    }

    static String run(String manager, String... more) throws Exception {
        // With no manager, a dummy property keeps the argument list the same shape and leaves
        // wren.security.manager unset; an empty name still sets it, and the second test expects
        // that to act like default.
        List<String> args = new ArrayList<>(List.of("-Dwren.class.path=" + pathDir + File.pathSeparator + pathJar,
                "-Dwren.ext.dirs=" + extDir, manager == null ? "-Dunused=" : "-Dwren.security.manager=" + manager));
        args.addAll(List.of(more));
        return Jvm.run(Main.class, args.toArray(new String[0]));
    }

    /** A policy that grants the library's code, and this test's, what they use, but no AllPermission. */
    static String policy() throws Exception {
        // The grants cover reading files and properties, stream handlers, class loader access and
        // reflection, and only for the two code bases, so loading sun.misc.Unsafe is expected to
        // be refused.
        StringBuilder policy = new StringBuilder();
        for (Class<?> c : new Class<?>[] {JsseBootstrap.class, Main.class})
            policy.append("grant codeBase \"").append(c.getProtectionDomain().getCodeSource().getLocation())
                    .append("\" {\n permission java.io.FilePermission \"<<ALL FILES>>\", \"read\";\n")
                    .append(" permission java.util.PropertyPermission \"*\", \"read\";\n")
                    .append(" permission java.net.NetPermission \"specifyStreamHandler\";\n")
                    .append(" permission java.lang.RuntimePermission \"getClassLoader\";\n")
                    .append(" permission java.lang.RuntimePermission \"accessDeclaredMembers\";\n};\n");
        File file = Files.createTempFile(Path.of("target"), "bootstrap", ".policy").toFile();
        Files.writeString(file.toPath(), policy);
        return "-Djava.security.policy=" + file;
    }

    @Test
    void loaderLoadsFromThePathAndTheExtensionJars() throws Exception {
        String out = run(null);
        assertTrue(out.contains("OnPath: loaded from the path by CheckedClassLoader"), out);
        assertTrue(out.contains("InExtension: loaded from an extension jar by ExtensionClassLoader"), out);
        assertTrue(out.contains("context loader: true"), out);
        assertTrue(out.contains("resource: resource from a jar via com.ibm.net.ssl.www.protocol.jar.Handler"), out);
    }

    @Test
    void securityManagerGuardsPackageAccessAndUnknownNamesFail() throws Exception {
        String guarded = run("default", policy());
        assertTrue(guarded.contains("sun.misc.Unsafe: java.security.AccessControlException"), guarded);
        assertTrue(guarded.contains("OnPath: loaded from the path by CheckedClassLoader"), guarded);
        assertTrue(guarded.contains("resource: resource from a jar via com.ibm.net.ssl.www.protocol.jar.Handler"), guarded);
        assertTrue(run("").contains("sun.misc.Unsafe: java.security.AccessControlException"));
        // A missing class and a class that isn't a security manager are both expected to stop
        // getInstance with an InternalError that names the class.
        String unknown = run("no.such.Manager");
        assertTrue(unknown.contains("java.lang.InternalError: The security manager could not be created: no.such.Manager"), unknown);
        assertTrue(run("NotAManager").contains("java.lang.InternalError: The security manager could not be created: NotAManager"));
    }

    public static class Main {
        public static void main(String[] args) throws Exception {
            ClassLoader loader;
            try {
                loader = JsseBootstrap.getInstance().getClassLoader();
            } catch (Throwable e) {
                System.out.println(e);
                return;
            }
            for (String name : new String[] {"OnPath", "InExtension", "sun.misc.Unsafe"}) {
                try {
                    Class<?> c = loader.loadClass(name);
                    // Each class's toString gives the text that compile put in it, followed by the
                    // simple name of the loader that defined it.
                    System.out.println(name + ": " + c.getDeclaredConstructor().newInstance() + " by "
                            + c.getClassLoader().getClass().getSimpleName());
                } catch (Exception e) {
                    System.out.println(name + ": " + e);
                }
            }
            System.out.println("context loader: " + (Thread.currentThread().getContextClassLoader() == loader));
            // The connection class is nested in the jar handler, so its enclosing class names the
            // handler that opened the URL.
            URL resource = loader.getResource("data/greeting.txt");
            try (var in = resource.openStream()) {
                System.out.println("resource: " + new String(in.readAllBytes()) + " via "
                        + resource.openConnection().getClass().getEnclosingClass().getName());
            }
        }
    }
}
