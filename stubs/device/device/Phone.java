/*
 * The phone stand-in: screen, finger and GPU for running the game on the JVM under Robolectric.
 * It launches AndroidLauncher as Android would, drives the GL thread a phone runs (surface created,
 * surface changed, then one frame after another), and lets a caller look at what the stage shows
 * and touch it: a tap on a text or at a point, the back key, waiting. Its internet connection is on
 * at launch and can be turned off and on. It keeps the app's data
 * (preferences and files) in a folder between runs, as a phone keeps an installed app's data.
 */
package device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.veldenix.connect4fourinarowfourinaline.android.AndroidLauncher;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Phone {
    /** Frames per second of the GL thread. */
    private static final int FPS = 30;

    private final ActivityController<AndroidLauncher> controller;
    private final AndroidGraphics graphics;
    private final Thread glThread;
    private final File dataFolder;
    private volatile boolean on = true;
    private NetworkInfo networkInfo;

    /** One thing the screen shows: what it is, its words, and its centre in screen pixels. */
    public static final class Shown {
        public final String kind;
        public final String text;
        public final int x;
        public final int y;

        Shown(String kind, String text, int x, int y) {
            this.kind = kind;
            this.text = text;
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return kind + " \"" + text + "\" at " + x + " " + y;
        }
    }

    private Phone(File dataFolder) {
        // The speaker: every music file plays as a minute of sound that starts over at its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source lasts one minute and loops here, whatever the file holds, where a real
            // player takes the file's own length.
            ShadowMediaPlayer.MediaInfo minute = new ShadowMediaPlayer.MediaInfo(60_000, 0);
            minute.scheduleEventAtOffset(60_000, (player, shadow) -> shadow.setCurrentPosition(0));
            return minute;
        });
        this.dataFolder = dataFolder;
        if (dataFolder != null) restoreData();
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        graphics = (AndroidGraphics) ((AndroidApplication) controller.get()).getGraphics();
        graphics.setGL20(Gpu.gl20());
        int width = controller.get().getResources().getDisplayMetrics().widthPixels;
        int height = controller.get().getResources().getDisplayMetrics().heightPixels;
        glThread = new Thread(() -> {
            javax.microedition.khronos.opengles.GL10 gl = Gpu.gl10();
            // The config is null here, where Android passes the EGLConfig chosen for the surface.
            graphics.onSurfaceCreated(gl, null);
            graphics.onSurfaceChanged(gl, width, height);
            while (on) {
                graphics.onDrawFrame(gl);
                try {
                    Thread.sleep(1000 / FPS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GLThread");
        glThread.start();
        network(true);
        waitSeconds(2);
    }

    /** Launches the app; its data is kept in dataFolder between runs, or nowhere when null. */
    public static Phone launch(File dataFolder) {
        return new Phone(dataFolder);
    }

    public Activity activity() {
        return controller.get();
    }

    /** Lets the phone run for the given time: frames are drawn and the main thread's messages handled. */
    public void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        // The main thread's clock keeps pace with real time, so its messages come when they are due.
        long last = System.nanoTime();
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - last));
            last = now;
        } while (System.nanoTime() < end);
    }

    /** The name of the screen the game shows. */
    public String scene() {
        return onGlThread(() -> {
            Screen screen = currentScreen();
            return screen == null ? "(none)" : screen.getClass().getSimpleName();
        });
    }

    /** What the screen shows: its texts, buttons, items and images, top to bottom. */
    public java.util.List<Shown> shown() {
        java.util.List<Shown> shown = onGlThread(() -> {
            java.util.List<Shown> all = new ArrayList<>();
            for (Stage stage : stages()) describe(stage, stage.getRoot(), all);
            all.sort(Comparator.comparingInt((Shown s) -> s.y).thenComparingInt(s -> s.x));
            // a plain shape is listed where it lies on a board
            all.removeIf(s -> s.kind.equals("shape") && all.stream().noneMatch(area -> area.kind.equals("area")
                    && Math.abs(s.x - area.x) * 2 <= Integer.parseInt(area.text.split("x")[0])
                    && Math.abs(s.y - area.y) * 2 <= Integer.parseInt(area.text.split("x")[1])));
            return all;
        });
        // a dialog of the system over the game (the platform and its stand-ins show theirs so)
        android.app.AlertDialog dialog = systemDialog();
        if (dialog != null) {
            ShadowAlertDialog alert = Shadows.shadowOf(dialog);
            StringBuilder lines = new StringBuilder(String.valueOf(alert.getTitle()));
            if (alert.getMessage() != null && alert.getMessage().length() > 0) lines.append(" | ").append(alert.getMessage());
            try {
                for (CharSequence item : alert.getItems()) lines.append(" | ").append(item);
            } catch (RuntimeException noItems) {
            }
            shown.add(new Shown("dialog", lines.toString(), graphics.getWidth() / 2, graphics.getHeight() / 2));
            for (android.widget.Button button : dialogButtons(dialog)) {
                shown.add(new Shown("button", button.getText().toString(), graphics.getWidth() / 2, graphics.getHeight() / 2));
            }
        }
        // a fullscreen ad over the game (the ad library stand-in keeps it on a moment)
        Object ad = ((AndroidLauncher) activity()).adManager.getFullscreenShown();
        if (ad != null) shown.add(new Shown("ad", ad.toString(), graphics.getWidth() / 2, graphics.getHeight() / 2));
        return shown;
    }

    /**
     * What the app opened outside itself since last asked, one line per started activity: its
     * action and data, the text, subject and addresses it carries (a chooser by the intent it wraps).
     */
    public java.util.List<String> opened() {
        java.util.List<String> opened = new ArrayList<>();
        for (Intent intent; (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            StringBuilder line = new StringBuilder(intent.getAction() != null ? intent.getAction().replace("android.intent.action.", "")
                    : intent.getComponent().getShortClassName());
            if (intent.getData() != null) line.append(' ').append(intent.getData());
            String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (to != null) line.append(" to ").append(String.join(", ", to));
            if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) line.append(" subject: ").append(intent.getStringExtra(Intent.EXTRA_SUBJECT));
            if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) line.append(" text: ").append(intent.getStringExtra(Intent.EXTRA_TEXT));
            opened.add(line.toString());
        }
        return opened;
    }

    private static android.app.AlertDialog systemDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() ? (android.app.AlertDialog) dialog : null;
    }

    private static java.util.List<android.widget.Button> dialogButtons(android.app.AlertDialog dialog) {
        java.util.List<android.widget.Button> buttons = new ArrayList<>();
        for (int which : new int[] {android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL, android.app.AlertDialog.BUTTON_POSITIVE}) {
            android.widget.Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) buttons.add(button);
        }
        return buttons;
    }

    private static android.widget.EditText field(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = field(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps the first thing shown whose words are the given text (or, failing that, contain it),
     * waiting up to ten seconds for a slow phone to show it.
     */
    public boolean tap(String text) {
        for (int waited = 0; waited < 50 && systemDialog() == null && find(text) == null; waited++) waitSeconds(0.2);
        android.app.AlertDialog dialog = systemDialog();
        if (dialog != null) {
            // a dialog of the system takes the finger until it closes
            for (android.widget.Button button : dialogButtons(dialog)) {
                if (!button.getText().toString().equalsIgnoreCase(text)) continue;
                button.performClick();
                waitSeconds(0.1);
                return true;
            }
            return false;
        }
        Shown target = find(text);
        if (target == null) return false;
        tapAt(target.x, target.y);
        return true;
    }

    public Shown find(String text) {
        java.util.List<Shown> all = shown();
        for (Shown s : all) if (s.text.equalsIgnoreCase(text)) return s;
        for (Shown s : all) if (s.text.toLowerCase().contains(text.toLowerCase())) return s;
        return null;
    }

    /** A finger down and up at a point in screen pixels (origin top left). */
    public void tapAt(int x, int y) {
        View view = graphics.getView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitSeconds(0.1);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitSeconds(0.1);
    }

    /** The phone's back key. */
    public void back() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A showing dialog is cancelled here even if it was made not cancelable, where
            // Android's back key leaves such a dialog open.
            dialog.cancel();
            waitSeconds(0.1);
            return;
        }
        View view = graphics.getView();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitSeconds(0.1);
    }

    /** Types text into the field that has the keyboard focus. */
    public void type(String text) {
        android.app.AlertDialog dialog = systemDialog();
        android.widget.EditText field = dialog == null ? null : field(dialog.getWindow().getDecorView());
        if (field != null) {
            field.append(text);
            return;
        }
        onGlThread(() -> {
            for (char c : text.toCharArray()) Gdx.input.getInputProcessor().keyTyped(c);
            return null;
        });
    }

    /** Turns the phone's internet connection on or off; the system tells the app as a phone does. */
    public void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = Shadows.shadowOf(manager);
        if (networkInfo == null) networkInfo = manager.getActiveNetworkInfo();
        shadow.setActiveNetworkInfo(on ? networkInfo : null);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadow.setNetworkCallbacksEnabled(true);
        shadow.setNetworkCapabilities(ShadowNetwork.newInstance(networkInfo.getType()), capabilities);
        waitSeconds(0.2);
    }

    /** The home key: the app goes to the background (paused and stopped) and stays there. */
    public void home() {
        controller.pause().stop();
        waitSeconds(0.2);
    }

    /** Brings the app back from the background; the system tells it the network state again. */
    public void reopen() {
        controller.restart().resume();
        network(((ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null);
    }

    /** Leaves the app as the system does when the user closes it: the activity is finished. */
    public void quit() {
        controller.get().finish();
        controller.pause().stop();
        keepData();
        controller.destroy();
        on = false;
    }

    /** Stops the GL thread without leaving the app (for tests, which end without the process ending). */
    public void stop() {
        on = false;
    }

    private <T> T onGlThread(java.util.concurrent.Callable<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the game did not answer", e);
        }
    }

    private static Screen currentScreen() {
        Object listener = Gdx.app.getApplicationListener();
        return listener instanceof Game ? ((Game) listener).getScreen() : null;
    }

    private static java.util.List<Stage> stages() {
        java.util.List<Stage> stages = new ArrayList<>();
        collect(Gdx.input.getInputProcessor(), stages);
        return stages;
    }

    private static void collect(InputProcessor processor, java.util.List<Stage> stages) {
        if (processor instanceof Stage && !stages.contains(processor)) stages.add((Stage) processor);
        if (processor instanceof InputMultiplexer) {
            for (InputProcessor p : ((InputMultiplexer) processor).getProcessors()) collect(p, stages);
        }
    }

    private static void describe(Stage stage, Actor actor, java.util.List<Shown> out) {
        if (!actor.isVisible() || actor.getColor().a <= 0.01f) return;
        Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        stage.stageToScreenCoordinates(centre);
        int x = Math.round(centre.x);
        int y = Math.round(centre.y);
        boolean onScreen = x >= 0 && y >= 0 && x <= Gdx.graphics.getWidth() && y <= Gdx.graphics.getHeight();
        if (actor instanceof List) {
            describeList(stage, (List<?>) actor, out);
            return;
        }
        if (actor instanceof SelectBox) {
            if (onScreen) out.add(new Shown("select", String.valueOf(((SelectBox<?>) actor).getSelected()), x, y));
            return;
        }
        if (actor instanceof TextField) {
            if (onScreen) out.add(new Shown("field", ((TextField) actor).getText(), x, y));
            return;
        }
        if (actor instanceof Button) {
            String words = words(actor);
            if (actor instanceof CheckBox) words += ((CheckBox) actor).isChecked() ? " [on]" : " [off]";
            else if (((Button) actor).isChecked() && ((Button) actor).getStyle().checked != null) words += " [on]";
            if (onScreen) out.add(new Shown("button", words.isEmpty() ? picture(actor) : words, x, y));
            return;
        }
        if (actor instanceof Label) {
            String text = words(actor);
            if (onScreen && !text.isEmpty()) out.add(new Shown(tappable(actor) ? "button" : "text", text, x, y));
            return;
        }
        if (actor instanceof Image) {
            boolean background = actor.getWidth() * actor.getScaleX() >= stage.getWidth() * 0.9f
                    && actor.getHeight() * actor.getScaleY() >= stage.getHeight() * 0.9f;
            String picture = picture(actor);
            if (onScreen && !background && !picture.isEmpty()) out.add(new Shown(tappable(actor) ? "button" : "image", picture, x, y));
            return;
        }
        int before = out.size();
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) describe(stage, child, out);
        }
        if (onScreen && (tappable(actor) || !(actor instanceof Group))) {
            String picture = out.size() == before ? picture(actor) : "";
            if (!picture.isEmpty()) out.add(new Shown(tappable(actor) ? "button" : "image", picture, x, y));
            // a place to tap that shows nothing itself (a board): its size, to find a spot in it
            else if (actor instanceof Group && words(actor).isEmpty()) {
                Vector2 corner = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth(), actor.getHeight())));
                out.add(new Shown("area", Math.abs(Math.round(corner.x) - x) * 2 + "x" + Math.abs(Math.round(corner.y) - y) * 2, x, y));
            } else if (!(actor instanceof Group)) {
                String shape = shape(actor);
                if (!shape.isEmpty()) out.add(new Shown("shape", "[" + shape + "]", x, y));
            }
        }
    }

    private static void describeList(Stage stage, List<?> list, java.util.List<Shown> out) {
        float itemHeight = list.getItemHeight();
        for (int i = 0; i < list.getItems().size; i++) {
            Vector2 centre = list.localToStageCoordinates(new Vector2(list.getWidth() / 2, list.getHeight() - itemHeight * (i + 0.5f)));
            if (!insideAncestors(list, centre)) continue;
            stage.stageToScreenCoordinates(centre);
            if (centre.y < 0 || centre.y > Gdx.graphics.getHeight()) continue;
            Object item = list.getItems().get(i);
            String text = String.valueOf(item) + (item == list.getSelected() ? " [selected]" : "");
            out.add(new Shown("item", text, Math.round(centre.x), Math.round(centre.y)));
        }
    }

    /** Whether a stage point inside a list also lies inside the scroll panes that clip it. */
    private static boolean insideAncestors(Actor actor, Vector2 stagePoint) {
        for (Group parent = actor.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof com.badlogic.gdx.scenes.scene2d.ui.ScrollPane) {
                Vector2 local = parent.stageToLocalCoordinates(new Vector2(stagePoint));
                if (local.y < 0 || local.y > parent.getHeight()) return false;
            }
        }
        return true;
    }

    private static boolean tappable(Actor actor) {
        if (actor.getTouchable() != Touchable.enabled) return false;
        for (EventListener listener : actor.getListeners()) if (listener instanceof InputListener) return true;
        return false;
    }

    private static String words(Actor actor) {
        if (actor instanceof Label) return ((Label) actor).getText().toString().replace('\n', ' ').trim();
        StringBuilder all = new StringBuilder();
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                if (!child.isVisible()) continue;
                String w = words(child);
                if (!w.isEmpty()) all.append(all.length() > 0 ? " " : "").append(w);
            }
        }
        return all.toString();
    }

    /** The file name of the picture an actor shows, as a name a person can read. */
    private static String picture(Actor actor) {
        Drawable drawable = null;
        if (actor instanceof Image) drawable = ((Image) actor).getDrawable();
        else if (actor instanceof Button) drawable = ((Button) actor).getStyle().up;
        if (drawable == null && actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                String p = child.isVisible() ? picture(child) : "";
                if (!p.isEmpty()) return p;
            }
        }
        TextureRegion region = drawable instanceof TextureRegionDrawable ? ((TextureRegionDrawable) drawable).getRegion()
                : actor instanceof Group ? null : drawn(actor);
        if (region != null) {
            String known = regionNames().get(regionKey(region));
            if (known != null) return "[" + known + "]";
            if (region instanceof TextureAtlas.AtlasRegion) return "[" + ((TextureAtlas.AtlasRegion) region).name.replace('_', ' ') + "]";
            Texture texture = region.getTexture();
            if (texture != null && texture.getTextureData() instanceof FileTextureData) {
                String name = ((FileTextureData) texture.getTextureData()).getFileHandle().nameWithoutExtension();
                return "[" + name.replace('_', ' ') + "]";
            }
        }
        return "";
    }

    /** The picture a plain actor draws itself: the first one it holds. */
    private static TextureRegion drawn(Actor actor) {
        for (java.lang.reflect.Field field : actor.getClass().getDeclaredFields()) {
            if (!TextureRegion.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                TextureRegion region = (TextureRegion) field.get(actor);
                if (region != null) return region;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /** A plain shape an actor fills itself (a texture it holds): the screen's name for it, else "shape". */
    private static String shape(Actor actor) {
        boolean plain = false;
        for (java.lang.reflect.Field field : actor.getClass().getDeclaredFields()) plain |= Texture.class.isAssignableFrom(field.getType());
        if (!plain) return "";
        Screen screen = currentScreen();
        for (Class<?> type = screen == null ? null : screen.getClass(); type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.get(screen) == actor) return field.getName();
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return "shape";
    }

    private static String regionKey(TextureRegion region) {
        return System.identityHashCode(region.getTexture()) + ":" + region.getRegionX() + ":" + region.getRegionY()
                + ":" + Math.abs(region.getRegionWidth()) + ":" + Math.abs(region.getRegionHeight());
    }

    /** The game's names for the pictures it holds (the fields of its ResourcesManager), by region. */
    private static java.util.Map<String, String> regionNames() {
        java.util.Map<String, String> names = new java.util.HashMap<>();
        try {
            Class<?> holder = Class.forName("app.ads.ResourcesManager");
            Object resources = holder.getField("INSTANCE").get(null);
            for (java.lang.reflect.Field field : holder.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : resources);
                if (value instanceof TextureRegion) names.putIfAbsent(regionKey((TextureRegion) value), field.getName());
                // pictures kept by name, such as the checkers by colour
                if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).forEach((name, region) -> {
                    if (region instanceof TextureRegion) names.putIfAbsent(regionKey((TextureRegion) region), String.valueOf(name));
                });
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return names;
    }

    /** Puts the kept data into the app's data folder, as the phone has it from earlier runs. */
    private void restoreData() {
        try {
            if (dataFolder.isDirectory()) copy(dataFolder.toPath(), appData());
        } catch (IOException e) {
            throw new IllegalStateException("cannot restore the app's data", e);
        }
    }

    /** Keeps what the app has stored so far (called after each command and when the app is left). */
    public void keepData() {
        if (dataFolder == null) return;
        try {
            copy(appData(), dataFolder.toPath());
        } catch (IOException e) {
            System.err.println("cannot keep the app's data: " + e);
        }
    }

    private static Path appData() {
        return RuntimeEnvironment.getApplication().getDataDir().toPath();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
