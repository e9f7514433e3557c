/*
 * Installs or removes a background service that runs the application jar, choosing Windows or
 * Linux from the first three characters of os.name. With one argument (the install folder) on
 * Windows, it copies the wrapper executable into the running JRE, registers the service against
 * the located jvm.dll, sets restart-on-failure, grants extra rights to authenticated users and
 * starts it. On Linux it writes an init script and a setup script, runs shell commands through
 * bash to apply permissions and register the service, then writes conf.properties holding the Java
 * home. With two arguments where the second is "uninstall", it stops and unregisters the service,
 * and on Linux also deletes the installed files. Command output is gathered by reading the child
 * process's stdout.
 */
package installservice;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class main {

    /**
     * When true, the arguments are replaced with a fixed install path and commands and their
     * output are printed; it is only changed by editing the source.
     */
    private static boolean DEBUG = false;

    public static void main(String[] args) {

        System.out.println("Service Install start");
        // The running JRE's home is used on Windows to find the wrapper executable and jvm.dll,
        // and on Linux is stored in conf.properties.
        String pathJava = System.getProperty("java.home");

        if (DEBUG) {

            // Overwriting args forces the one-argument install branch during debug runs.
            String[] debugArgs = {"C:\\Program Files\\Engetron\\PowerSupsOne"};
            args = debugArgs;

        }

        if (args.length > 0) {

            if (args.length == 1) {

                String caminhoInstalacao = args[0];

                if (DEBUG) {

                    System.out.println("Java path: " + pathJava);
                }

                // Only the first three characters are compared, so "Windows 10" gives "Win" and
                // Windows, while any other name, including "Mac OS X", falls to Linux; an os.name
                // shorter than three characters makes substring throw.
                String sistemaOperacional = System
                        .getProperty("os.name")
                        .substring(0, 3)
                        .trim()
                        .equals("Win") ? "Windows"
                        : "Linux";

                if (sistemaOperacional.equals("Windows")) {

                    criarServicoWindows(caminhoInstalacao, pathJava);

                } else {

                    // Order matters: the init script must exist before the setup script runs chmod
                    // on it and registers it, and the setup script moves the native serial library
                    // out of linux32/linux64 before those folders are deleted below.
                    criaScriptServicoLinux();
                    criaScriptInstalacao();
                    executaScriptLinux("chmod -R u+rwx,go+rx,go-w /opt/Engetron/PowerSupsOne/");
                    executaScriptLinux("chmod +X /opt/Engetron/PowerSupsOne/configurar.sh");
                    // The generated setup script is run once and then deleted.
                    executaScriptLinux("sh /opt/Engetron/PowerSupsOne/configurar.sh");
                    executaScriptLinux("rm /opt/Engetron/PowerSupsOne/configurar.sh");
                    executaScriptLinux("rm -rf /opt/Engetron/PowerSupsOne/linux32");
                    executaScriptLinux("rm -rf /opt/Engetron/PowerSupsOne/linux64");

                    //configuracao para o ambiente linux
                    criaArquivoConfiguracaoJava("/opt/Engetron/PowerSupsOne", pathJava);

                }
            } else if (args.length == 2) {
                
                if (DEBUG) {
                    
                    System.out.println("Desinstalando servico!");
                }

                // The first argument is the install path and the second the command; a command
                // other than "uninstall" (ignoring case) does nothing, yet the success message
                // below is still printed.
                String caminhoInstalacao = args[0];
                String comando = args[1];

                if (DEBUG) {
                    
                    System.out.println("caminho: " + caminhoInstalacao);
                    System.out.println("comando: " + comando);
                }

                if (comando.toLowerCase().equals("uninstall")) {

                    String sistemaOperacional = System
                            .getProperty("os.name")
                            .substring(0, 3)
                            .trim()
                            .equals("Win") ? "Windows"
                            : "Linux";

                    if (sistemaOperacional.equals("Windows")) {

                        // On Windows, uninstalling only stops and unregisters the service; the
                        // installed files stay.
                        Desinstalar(caminhoInstalacao, pathJava);

                    } else {

                        //PARA DESINSTALACAO NO LINUX
                        //PARAR O SERVICO
                        executaScriptLinux("service powersupsone stop");
                        
                        //REMOVENDO O SERVICO DA INICIALIZACAO DO SISTEMA
                        executaScriptLinux("update-rc.d -f powersupsone remove");
                        // The pauses separate removing the service from startup and deleting its
                        // script; an interrupt is logged and the steps continue.
                        try {

                            //AGUARDA 1 SEGUNDO
                            Thread.sleep(1000);

                        } catch (InterruptedException ex) {

                            Logger.getLogger(main.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        //REMOVENDO O SCRIPT DA PASTA DE SERVICOS
                        executaScriptLinux("rm -f /etc/init.d/powersupsone");
                        try {

                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {

                            Logger.getLogger(main.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        //REMOVENDO A PASTA DA APLICACAO POWERSUPSONE
                        executaScriptLinux("rm -rf /opt/Engetron/PowerSupsOne");

                    }
                }
            }

            // Printed for every non-empty argument list, including three or more arguments, which
            // match neither branch.
            System.out.println("Servico criado com sucesso!");

        } else {

            // Reached only when no arguments are given.
            System.out.println("Parametro invalido.\nServico nao foi criado!");

        }

    }

    //executa um comando CMD
    private static String enviaComando(String comando) throws Exception {

        if (DEBUG) {
            
            System.out.println("\nComando: " + comando);
        }
        
        // Running through cmd /c lets the shell handle built-ins and quoting; the raw output is
        // returned so callers can search it.
        String[] cmds = {"cmd", "/c", comando};
        String retornoCmd = pegaRetorno(cmds);
        
        if (DEBUG) {
            
            System.out.println("\nRetorno: " + retornoCmd + "-----\n");
        }
        
        return retornoCmd;
    }

    //Executa o comando CMD e retorna o resultado 
    private static String pegaRetorno(String[] argumentosComando) throws Exception {

        // The "\A" delimiter matches only at the start of input, so next() returns all of stdout
        // as one token; empty output returns the placeholder text instead. Stderr is not read.
        try (Scanner s = new Scanner(Runtime.getRuntime()
                .exec(argumentosComando)
                .getInputStream())
                .useDelimiter("\\A")) {

            return s.hasNext() ? s.next() : "nao leu nada";
        }
    }


    //Altera as permissoes do servico para que qualquer usuario do windows
    //possa iniciar, parar, pausar ... este servico
    private static void habilitaPermissoesWindows(String servico) {
        
        // Index 0 reads the service security descriptor in SDDL form; index 1 is a prefix later
        // completed with the rewritten, quoted descriptor.
        String[] comandos = {"sc sdshow " + servico, "sc sdset " + servico + " "};

        // Group 1 takes "D:" and the run of ACEs that each begin "(A;;", group 2 an optional "S:"
        // section, so the replacement appends the new ACE at the end of the DACL. Example:
        // "D:(A;;CC;;;SY)S:(AU;FA;;;;WD)" becomes "D:(A;;CC;;;SY)(A;;RPWPCR;;;AU)S:(AU;FA;;;;WD)".
        String regexSdShow = "(D:(?:\\(A;;[\\w;\\-]+\\))+)(S:(?:\\([\\w;\\-]+\\))+)*";
        Pattern pattern = Pattern.compile(regexSdShow, Pattern.MULTILINE);
        // An allow ACE giving the RP, WP and CR rights to the Authenticated Users (AU) SID.
        String insert = "(A;;RPWPCR;;;AU)";
        String subst = "$1" + insert + "$2";
        
        String configura_permissao = "";
        String retornoComando = "";
        try {
            
            retornoComando = enviaComando(comandos[0]);
            // Any existing ";AU" entry, such as one left by an earlier run, ends the method so the
            // ACE is not added twice.
            if (retornoComando.contains(";AU")) {
                
                System.out.println("\nVariavel ja configurada!");
                return;
            }

            Matcher matcher = pattern.matcher(retornoComando);
            // replaceAll resets the matcher and scans from the start itself, so it rewrites every
            // match regardless of this find.
            matcher.find();
            configura_permissao = matcher.replaceAll(subst);
            // sdshow prints the descriptor with surrounding line breaks; stripping CR, LF and
            // spaces leaves one token to quote for sdset.
            configura_permissao = configura_permissao
                    .replace("\n", "")
                    .replace("\r", "")
                    .replace(" ", "");

            comandos[1] += "\""
                    + configura_permissao
                    + "\"";

            retornoComando = enviaComando(comandos[1]);
            // A refusal is detected by a lowercase match on the text "acesso negado."; then the
            // method returns without reading the descriptor again.
            if (retornoComando
                    .toLowerCase()
                    .contains("acesso negado.")) {

                return;
            }

            // Reads the descriptor again after setting it; its output is only shown in debug mode.
            enviaComando(comandos[0]);

        } catch (Exception e) {

            // Failures are only printed; installation carries on with the next steps.
            System.out.println("Falha "+e.getMessage());
        }
    }

    //INSTALANDO O SERVICO NO WINDOWS
    private static void criarServicoWindows(String caminhoInstalacao, String pathJava) {
        try {
            
            //COPIA JAVASERVICE PARA A PASTA ONDE ESTA INSTALADO O JAVA
            String pathJavaServiceDest = pathJava + "\\bin\\javaservice.exe";
            // The wrapper is copied into the JRE bin only when absent, e.g. pathJava "C:\Java\jre"
            // gives "C:\Java\jre\bin\javaservice.exe".
            File fJavaService = new File(pathJavaServiceDest);
            if (!fJavaService.exists()) {
                
                String pathJavaServiceSource = caminhoInstalacao + "\\lib\\javaservice.exe";

                copyFile(pathJavaServiceSource, pathJavaServiceDest);
            }
            
            //Instalacao via JavaService
            String criarServico = "\"" + pathJava + "\\bin\\javaservice.exe\" -install \"PowerSupsOne\" ";
            // An empty result means neither server nor client jvm.dll exists, and the exception
            // below aborts before any service is registered.
            String jvm = localizarJvm(pathJava);
            
            if (DEBUG) {
                
                System.out.println("jvm " + jvm);
            }
            
            if (jvm.length() == 0) {
                
                throw new Exception("Não foi possível instalar o serviço do PowerSups One,\nnão foi localizado o arquivo JVM.dll");
            }
            
            // retornaBarras returns a backslash here, since this method runs only on Windows; the
            // command names the service, the jvm.dll, the jar classpath, the class and
            // "start"/"stop" parameters, log files, working folder and automatic start.
            criarServico += "\"" + jvm + "\" -Djava.class.path=\"" + caminhoInstalacao + retornaBarras() + "PowerSupsOne.Gerente.jar\" ";
            criarServico += "-start powersupsone.gerente.PowerSupsOneGerente -method main -params \"start\" ";
            criarServico += "-stop powersupsone.gerente.PowerSupsOneGerente -method main -params \"stop\" ";
            criarServico += "-out \"" + caminhoInstalacao + retornaBarras() + "stdout.log\" ";
            criarServico += "-err \"" + caminhoInstalacao + retornaBarras() + "stderr.log\" ";
            criarServico += "-current \"" + caminhoInstalacao + "\"";
            criarServico += " -auto";

            if (DEBUG) {
                
                System.out.println("Criando o serviço: " + criarServico);
            }
            
            // Executa um comando, podendo passar os argumentos
            Runtime.getRuntime().exec(criarServico).waitFor();
            
            // Espera 500ms
            Thread.sleep(500);

            //SE O SERVICO FALHAR, REINICIA APOS 60 SEGUNDOS
            Runtime.getRuntime().exec("sc failure PowerSupsOne reset= 0 actions= restart/60000");
            
            // Espera 500ms
            Thread.sleep(500);

            // Registration was awaited with waitFor, so the service exists here; the sc calls that
            // follow are launched without waiting, and the 500 ms sleeps space them out.
            habilitaPermissoesWindows("PowerSupsOne");
            
            // Espera 500ms
            Thread.sleep(500);

            Runtime.getRuntime().exec("sc start PowerSupsOne");
            // Espera 500ms
            Thread.sleep(500);

        } catch (Exception e) {
            
            // Any failure, including a missing jvm.dll, is printed; steps already done are not
            // undone.
            System.err.println("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * If dest is an existing file, it becomes its parent folder plus the source file name; e.g. an
     * existing "C:\j\bin\javaservice.exe" resolves back to itself, exists, and nothing is copied.
     */
    public static void copyFile(String sourcePath, String destPath) throws IOException {
        
        Path source = Paths.get(sourcePath);
        Path dest = Paths.get(destPath);

        if (Files.exists(dest)
                && Files.isRegularFile(dest)) {
            dest = dest.getParent();
        }

        if (Files.isDirectory(dest)) {
            dest = dest.resolve(source.getFileName());
        }

        if (Files.exists(dest)) {
            System.out.println("Arquivo já existe no destino.");
            return;
        }

        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Arquivo copiado com sucesso!");
    }

    /**
     * Server is preferred over client; the result is an absolute path or "" when neither file
     * exists.
     */
    private static String localizarJvm(String pathJava) {
        
        String retorno = "";
        File fArquivoJvmServer = new File(pathJava + "\\bin\\server" + File.separator + "jvm.dll");
        File fArquivoJvmClient = new File(pathJava + "\\bin\\client" + File.separator + "jvm.dll");

        if (fArquivoJvmServer.exists()) {
            
            retorno = fArquivoJvmServer.getAbsolutePath();
        } else if (fArquivoJvmClient.exists()) {
            
            retorno = fArquivoJvmClient.getAbsolutePath();
        }

        return retorno;
    }

    /**
     *
     * @return Barras de acordo com o sistema operacional.
     */
    private static String retornaBarras() {
        
        String sistemaOperacional = System
                .getProperty("os.name")
                .substring(0, 3)
                .trim()
                .equals("Win") ? "Windows"
                : "Linux";

        if (sistemaOperacional.equals("Windows")) {
            
            return "\\";
        }

        return "/";
    }

    /**
     *
     * @param caminhoAplicacao Caminho raiz da aplicacao
     * @param pathJava Caminho da instalacao do Java
     */
    private static void criaArquivoConfiguracaoJava(String caminhoAplicacao, String pathJava) {
        
        Properties prop = new Properties();
        OutputStream output = null;

        try {

            // The file goes in the application root, e.g. "/opt/.../conf.properties" on Linux; an
            // existing file is overwritten.
            output = new FileOutputStream(caminhoAplicacao + retornaBarras() + "conf.properties");

            // Set property value
            prop.setProperty("path.java", pathJava);

            // Salva as definicoes em um arquivo properties
            prop.store(output, null);
            output.close();

        } catch (IOException ex) {
            
            System.out.println("Erro ao criar arquivo properties java. "+ex.getMessage());
        }
    }

    //Para e remove o servico do PWS ONE
    private static void pararServicos(String pathJava) {

        //Remocao via JavaService
        try {

            // Executa um comando, podendo passar os argumentos
            Runtime.getRuntime().exec("sc stop PowerSupsOne");
            
            // Espera 1seg
            Thread.sleep(1000);

            // The array form passes each element as one argument, so a JRE path with spaces stays
            // one argument.
            String[] removerServico = {pathJava + "\\bin\\JavaService.exe", "-uninstall", "PowerSupsOne"};
            
            // Executa um comando, podendo passar os argumentos
            Runtime.getRuntime().exec(removerServico);
            
            // Espera 500ms
            Thread.sleep(500);

        } catch (Exception e) {
            
            System.out.println("Erro ao desinstalar. "+e.getMessage());
        }
    }

    /**
     * Proceeds only when caminho is an existing folder whose last name is "powersupsone" ignoring
     * case, e.g. "C:\Apps\PowerSupsOne" passes and "C:\Temp" prints the error.
     */
    private static void Desinstalar(String caminho, String pathJava) {

        try {

            //Abre o diretorio raiz do PWSONE
            File diretorioRaiz = new File(caminho);
            
            //se o diretorio raiz eh valido
            if (diretorioRaiz.isDirectory()
                    && diretorioRaiz
                    .getName()
                    .toLowerCase()
                    .equals("powersupsone")) {

                //para o servico do PWSONE
                pararServicos(pathJava);

            } else {
                
                System.out.println("Local de execução deste Desinstalador incorreto.\n Por favor, execute na pasta onde está instalado o PowerSupsOne.");
            }

        } catch (HeadlessException e) {

            System.out.println("Erro ao desinstalar. "+e.getMessage());
        }
    }

    private static void criaScriptServicoLinux() {
        
        System.out.println("Criando script do serviço PowerSupsOne...");

        try {

            // createNewFile does nothing if the file exists, and FileOutputStream then truncates
            // it, so a rerun rewrites the script.
            File file = new File("/etc/init.d/powersupsone");
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);

            // The INIT INFO header gives runlevels and dependencies to the registration tool; the
            // chkconfig line gives runlevels 2345, start priority 95 and stop priority 20.
            String temp = "#!/bin/bash";
            temp += "\n#\n### BEGIN INIT INFO";
            temp += "\n# Provides:             powersupsone";
            temp += "\n# Required-Start:       $network";
            temp += "\n# Required-Stop:        $network";
            temp += "\n# Default-Start:        2 3 4 5";
            temp += "\n# Default-Stop:         0 1 6";
            temp += "\n# Short-Description:    Powers Sups One";
            temp += "\n# Description:          PowersSups One";
            temp += "\n### END INIT INFO";
            temp += "\n# chkconfig: 2345 95 20\n";

            out.write(temp.getBytes());

            temp = "\nSERVICE_NAME=powersupsone";
            temp += "\nPATH_TO_DEFAULT=/opt/Engetron/PowerSupsOne";
            temp += "\nPATH_TO_JAR=/opt/Engetron/PowerSupsOne/PowerSupsOne.Gerente.jar";
            temp += "\nPID_PATH_NAME=/tmp/powersupsone-pid";

            out.write(temp.getBytes());

            temp = "\nstart() {";
            temp += "\necho \"Starting $SERVICE_NAME ...\"";
            // The PID file in /tmp is the running marker: start skips when it exists and stop
            // kills that PID and deletes the file.
            temp += "\n if [ ! -f $PID_PATH_NAME ]; then";
            // "/$PATH_TO_DEFAULT" expands to "//opt/...", the same folder, so stdout.log and
            // stderr.log land in the install folder; $! is the background java PID.
            temp += "\n   cd /$PATH_TO_DEFAULT";
            temp += "\n   nohup java -jar $PATH_TO_JAR start > stdout.log 2> stderr.log &";
            temp += "\n               echo $! > $PID_PATH_NAME";
            temp += "\n   echo \"$SERVICE_NAME started ...\"";
            temp += "\n else";
            temp += "\n   echo \"$SERVICE_NAME is already running ...\"";
            temp += "\nfi";
            temp += "\n}";

            out.write(temp.getBytes());

            temp = "\nstop() {";
            temp += "\n if [ -f $PID_PATH_NAME ]; then";
            temp += "\n   PID=$(cat $PID_PATH_NAME);";
            temp += "\n   echo \"$SERVICE_NAME stoping ...\"";
            temp += "\n   kill $PID;";
            temp += "\n   echo \"$SERVICE_NAME stopped ...\"";
            temp += "\n   rm $PID_PATH_NAME";
            temp += "\n else";
            temp += "\n   echo \"$SERVICE_NAME is not running ...\"";
            temp += "\nfi";
            temp += "\n}";

            out.write(temp.getBytes());

            temp = "\nrestart() {";
            temp += "\n  stop";
            temp += "\n  start";
            temp += "\n}";

            out.write(temp.getBytes());

            // An argument other than start, stop or restart prints usage and exits with status 1.
            temp = "\ncase \"$1\" in";
            temp += "\n    start)";
            temp += "\n  start ";
            temp += "\n    ;;";
            temp += "\n    stop)";
            temp += "\n  stop";
            temp += "\n    ;;";
            temp += "\n  restart)";
            temp += "\n    restart";
            temp += "\n    ;;";
            temp += "\n  *)";
            temp += "\n    echo $\"Usage: $0 {start|stop|restart}\"";
            temp += "\n    exit 1";
            temp += "\nesac\n";
            temp += "\nexit $?";
            

            out.write(temp.getBytes());

            out.flush();
            out.close();

        } catch (IOException ex) {
            
            System.out.println("Erro " + ex.getMessage());
        }
    }

    private static void criaScriptInstalacao() {
        
        System.out.println("Criando script de configuração...");

        try {

            // main makes this script executable, runs it with sh and then deletes it.
            File file = new File("/opt/Engetron/PowerSupsOne/configurar.sh");
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);

            String temp = "#!/bin/bash";

            out.write(temp.getBytes());

            //Escrevendo a configuracao para iniciar 
            //automaticamente o serviço no boot. do SISTEMA OPERACIONAL
            temp = "\n# Script para copiar de bibliotecas necessarias ao funcionamento do PowerSupsOne";

            out.write(temp.getBytes());

            temp = "\n\n# Diretorio de destino do .so";

            out.write(temp.getBytes());

            temp = "\nLIB=/lib";

            out.write(temp.getBytes());

            temp = "\n\n# Envio do .so para seu destino ($LIB)";

            out.write(temp.getBytes());

            // The JVM's os.arch picks the library: any value containing "i386" uses the 32-bit
            // copy, anything else, such as "amd64", the 64-bit one.
            if (System.getProperty("os.arch").indexOf("i386") >= 0) {
                
                temp = "\nmv /opt/Engetron/PowerSupsOne/linux32/librxtxSerial.so  $LIB";
            } else {
                
                temp = "\nmv /opt/Engetron/PowerSupsOne/linux64/librxtxSerial.so  $LIB";
            }

            out.write(temp.getBytes());

            temp = "\n\n# Alterando permissão do arquivo powersupsone";

            out.write(temp.getBytes());

            // Makes the init script executable and registers it for default runlevels before
            // starting it after a 5 second pause.
            temp = "\nchmod 755 /etc/init.d/powersupsone";

            out.write(temp.getBytes());

            temp = "\nupdate-rc.d powersupsone defaults";

            out.write(temp.getBytes());

            temp = "\n\n# Iniciando o serviço powersupsone";

            out.write(temp.getBytes());

            temp = "\nsleep 5";

            out.write(temp.getBytes());

            temp = "\nservice powersupsone start";

            out.write(temp.getBytes());

            temp = "\n\n#!/bin/bash ";

            out.write(temp.getBytes());

            out.flush();
            out.close();

        } catch (IOException ex) {
            
            System.out.println("Erro " + ex.getMessage());
        }
    }

    private static void executaScriptLinux(String command) {

        // bash -c parses the whole string, so redirections, globs and several arguments in one
        // command work.
        ArrayList<String> commands = new ArrayList<String>();
        commands.add("/bin/bash");
        commands.add("-c");
        commands.add(command);

        BufferedReader br = null;
        try {

            ProcessBuilder p = new ProcessBuilder(commands);

            Process process = p.start();
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            // Stdout lines are echoed until the process closes its output; stderr is not read and
            // the exit status is never checked.
            while ((line = br.readLine()) != null) {
                
                System.out.println(line);
            }
            
        } catch (Exception ioe) {
            
            ioe.printStackTrace();

        } finally {

            secureClose(br);
        }
    }

    /**
     * Accepts null, so callers can close a reader that was never opened; close errors are printed,
     * not thrown.
     */
    private static void secureClose(Closeable resource) {
        
        try {
            
            if (resource != null) {
                
                resource.close();
            }
            
        } catch (IOException ex) {
            
            System.out.println(ex.getMessage());
        }
    }
}
