/*
 * The start command's session on the phone stand-in (see Phone.java): it launches the game, prints
 * the scene and what the screen shows, and carries out the commands typed on standard input.
 */
package device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PhoneSession {
    private static final String HELP = "commands: tap <text> | tap <x> <y> | type <text> | back | wait <seconds> | network on|off | opponent ... | show | quit";

    @Test
    public void run() throws Exception {
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread keyboard = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) typed.put(line);
            } catch (Exception ignored) {
            }
            typed.offer("quit");
        }, "keyboard");
        keyboard.setDaemon(true);
        keyboard.start();

        Phone phone = Phone.launch(new File(System.getProperty("phone.data", "target/phone-data")));
        System.out.println(HELP);
        show(phone);
        while (true) {
            String line = null;
            while (line == null) {
                phone.waitSeconds(0.05);
                line = typed.poll(10, TimeUnit.MILLISECONDS);
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "quit":
                    phone.quit();
                    return;
                case "back":
                    phone.back();
                    break;
                case "wait":
                    phone.waitSeconds(Double.parseDouble(rest));
                    break;
                case "type":
                    phone.type(rest);
                    break;
                case "network":
                    phone.network(rest.equals("on"));
                    break;
                case "opponent":
                    System.out.println(online.Opponent.command(rest));
                    break;
                case "show":
                    break;
                case "tap":
                    String[] xy = rest.split("\\s+");
                    if (xy.length == 2 && xy[0].matches("\\d+") && xy[1].matches("\\d+")) {
                        phone.tapAt(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    } else if (!phone.tap(rest)) {
                        System.out.println("nothing shown reads \"" + rest + "\"");
                        continue;
                    }
                    break;
                default:
                    System.out.println(HELP);
                    continue;
            }
            phone.waitSeconds(1.2);
            if (phone.activity().isFinishing()) {
                // The game closed itself: said first, as the app's destroy ends the process; then the
                // system takes the activity on to its end (pause, stop, destroy), as on a phone.
                System.out.println("== app closed");
                System.out.flush();
                phone.quit();
                return;
            }
            phone.keepData();
            show(phone);
        }
    }

    private static void show(Phone phone) {
        System.out.println("== " + phone.scene());
        for (String opened : phone.opened()) System.out.println("   opens \"" + opened + "\"");
        for (Phone.Shown shown : phone.shown()) System.out.println("   " + shown);
        System.out.flush();
    }

    /** The start command: runs this session under Robolectric. */
    public static void main(String[] args) {
        org.junit.runner.Result result = org.junit.runner.JUnitCore.runClasses(PhoneSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
