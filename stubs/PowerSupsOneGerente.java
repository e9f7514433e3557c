// Stand-in for the managed service: the real one is another program, not part of this project.
// The installer's init script starts it with "start"; Windows stops it with "stop".
// It only prints a line and stays running until it is killed, as a service does.
package powersupsone.gerente;

public class PowerSupsOneGerente {

    public static void main(String[] args) throws InterruptedException {

        if (args.length > 0 && args[0].equals("start")) {

            System.out.println("PowerSupsOneGerente started");
            Thread.currentThread().join();
        }
    }
}
