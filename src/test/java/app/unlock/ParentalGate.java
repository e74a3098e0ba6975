package app.unlock;

import device.Phone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Answers the platform's parental gate as a parent would, when it asks (tests only). */
public final class ParentalGate {
    private ParentalGate() {
    }

    public static void passIfAsked(Phone phone) {
        Phone.Shown question = phone.find("For parents");
        if (question == null) return;
        Matcher numbers = Pattern.compile("(\\d+) × (\\d+)").matcher(question.text);
        if (!numbers.find()) throw new AssertionError("no question in " + question.text);
        phone.type(String.valueOf(Integer.parseInt(numbers.group(1)) * Integer.parseInt(numbers.group(2))));
        phone.tap("OK");
        phone.waitSeconds(1);
    }
}
