/*
 * Runs the installer's main entry point and its copyFile helper the way a user would, then checks
 * the printed messages and the files, links and process they leave behind. The output helper
 * captures console text by swapping System.out during each call. The Linux test installs and then
 * uninstalls against fixed system paths, so it changes the real machine and undoes its changes in
 * a finally block. The other tests use a JUnit temporary directory or change nothing on the
 * system.
 */
package installservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the installer as a user does; like the installer itself, it needs root.
class MainTest {

    private static final String FOLDER = "/opt/Engetron/PowerSupsOne";
    private static final Path INIT_SCRIPT = Paths.get("/etc/init.d/powersupsone");
    /**
     * After install, the test reads the started service's process id from this file.
     */
    private static final Path PID_FILE = Paths.get("/tmp/powersupsone-pid");
    private static final Path LIBRARY = Paths.get("/lib/librxtxSerial.so");

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path temp;

    /**
     * Runnable cannot throw checked exceptions, but main and copyFile can, so the lambdas passed
     * to output need this type.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Both the PrintStream and toString use UTF-8, so the accented messages survive the capture
     * intact. System.out is restored even when the call throws, but the exception then propagates
     * and the captured text is lost.
     */
    private static String output(Call call) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            call.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString("UTF-8");
    }

    private static boolean rcLinks() {
        // listFiles returns null when the directory is missing or unreadable; that case counts as
        // no links.
        File[] links = new File("/etc/rc2.d").listFiles((dir, name) -> name.endsWith("powersupsone"));
        return links != null && links.length > 0;
    }

    @Test
    void installsThenUninstallsOnLinux() throws Exception {
        // The finally block deletes the library only if it was not there before, so the test
        // leaves an existing copy alone.
        boolean libraryWasThere = Files.exists(LIBRARY);
        Process layout = new ProcessBuilder("bash", "stubs/prepare-install-folder.sh", FOLDER).inheritIO().start();
        // A nonzero exit fails the test before the try block starts, so no cleanup runs in that
        // case.
        assertEquals(0, layout.waitFor());
        try {
            String installed = output(() -> main.main(new String[]{FOLDER}));

            assertTrue(installed.contains("Servico criado com sucesso!"), installed);
            assertTrue(Files.isExecutable(INIT_SCRIPT));
            assertTrue(rcLinks());
            assertTrue(Files.exists(LIBRARY));
            assertFalse(Files.exists(Paths.get(FOLDER, "linux32")));
            assertFalse(Files.exists(Paths.get(FOLDER, "linux64")));
            assertFalse(Files.exists(Paths.get(FOLDER, "configurar.sh")));
            assertTrue(Files.readString(Paths.get(FOLDER, "conf.properties"))
                    .contains("path.java=" + System.getProperty("java.home")));
            // orElseThrow fails the test if no process with the recorded id exists.
            ProcessHandle service = ProcessHandle.of(Long.parseLong(Files.readString(PID_FILE).trim())).orElseThrow();
            assertTrue(service.isAlive());

            main.main(new String[]{FOLDER, "uninstall"});

            // get throws a TimeoutException if the service is still running after 10 seconds.
            service.onExit().get(10, TimeUnit.SECONDS);
            assertFalse(Files.exists(PID_FILE));
            assertFalse(Files.exists(INIT_SCRIPT));
            assertFalse(rcLinks());
            assertFalse(Files.exists(Paths.get(FOLDER)));
        } finally {
            // If an assertion fails after install, the init script is still present, so uninstall
            // runs again here to remove the service.
            if (Files.exists(INIT_SCRIPT)) {
                main.main(new String[]{FOLDER, "uninstall"});
            }
            if (!libraryWasThere) {
                Files.deleteIfExists(LIBRARY);
            }
            // File.delete removes the directory only if it is empty, and fails silently otherwise.
            new File("/opt/Engetron").delete();
        }
    }

    @Test
    void withoutArgumentsCreatesNothing() throws Exception {
        String printed = output(() -> main.main(new String[0]));

        assertTrue(printed.contains("Parametro invalido.\nServico nao foi criado!"), printed);
        assertFalse(printed.contains("Servico criado com sucesso!"));
        assertFalse(Files.exists(INIT_SCRIPT));
    }

    @Test
    void windowsUninstallRefusesAFolderOfAnotherName() throws Exception {
        Path folder = Files.createDirectory(temp.resolve("OutroServico"));
        String osName = System.getProperty("os.name");
        // System properties are shared across the whole JVM, so the real value is restored in
        // finally before the next test reads it.
        System.setProperty("os.name", "Windows 10");
        String printed;
        try {
            printed = output(() -> main.main(new String[]{folder.toString(), "uninstall"}));
        } finally {
            System.setProperty("os.name", osName);
        }

        assertTrue(printed.contains("Local de execução deste Desinstalador incorreto."), printed);
    }

    @Test
    void copyFileIntoAFolderAndNotOverAnExistingFile() throws Exception {
        Path source = Files.writeString(temp.resolve("javaservice.exe"), "new");
        Path folder = Files.createDirectory(temp.resolve("bin"));

        // When the destination is a directory, the copy goes inside it under the source's file
        // name.
        main.copyFile(source.toString(), folder.toString());
        assertEquals("new", Files.readString(folder.resolve("javaservice.exe")));

        Path existing = Files.writeString(Files.createDirectory(temp.resolve("jre")).resolve("javaservice.exe"), "old");
        // When the destination is an existing file, copyFile only prints a message and leaves the
        // file's contents unchanged.
        String printed = output(() -> main.copyFile(source.toString(), existing.toString()));

        assertTrue(printed.contains("Arquivo já existe no destino."), printed);
        assertEquals("old", Files.readString(existing));
    }
}
