package com.elvato.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plug-in's start: does Unity's part under Robolectric. It launches UnityPlayerEx, creates
 * the plug-in as Unity's scripts do, hands in a callback that prints what it receives, then makes
 * the calls listed in the file named by -Dcalls, one a line: a method name, then its arguments
 * (a "quoted" argument may hold spaces, @name is the content of that file beside the calls file,
 * "callback" is the printing callback). Each call is made by name as AndroidJavaObject.Call does,
 * and its result printed. A name with a dot, Class.method, calls a static method of a class of
 * this package that does the host's part (the device, Android services) instead.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    static final ElvaToCallback PRINTING_CALLBACK = new ElvaToCallback() {
        @Override
        public void updateUserCredits(int credits) {
            System.out.println("  callback updateUserCredits(" + credits + ")");
        }

        @Override
        public void onSendUserDataResponse(String cb) {
            System.out.println("  callback onSendUserDataResponse(" + cb + ")");
        }
    };

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("UnityHost: name a calls file with -Dcalls=FILE");
            return;
        }
        File callsFile = new File(calls).getAbsoluteFile();
        Robolectric.buildActivity(UnityPlayerEx.class).setup();
        Object plugin = new ElvaToPlugin();
        for (String line : Files.readAllLines(callsFile.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> words = new ArrayList<>();
            Matcher matcher = ARGUMENT.matcher(line);
            while (matcher.find()) {
                String word = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                if (word.startsWith("@")) {
                    word = new String(Files.readAllBytes(new File(callsFile.getParentFile(), word.substring(1)).toPath()), StandardCharsets.UTF_8);
                }
                words.add(word);
            }
            String name = words.remove(0);
            Object target = plugin;
            Class<?> type = ElvaToPlugin.class;
            if (name.contains(".")) {
                type = Class.forName(getClass().getPackage().getName() + "." + name.substring(0, name.lastIndexOf('.')));
                name = name.substring(name.lastIndexOf('.') + 1);
                target = null;
            }
            System.out.println("> " + line);
            Object result = call(type, target, name, words);
            letRun();
            print(result);
        }
    }

    /** Finds the method by name and argument count, converts each argument, and calls it. */
    static Object call(Class<?> type, Object target, String name, List<String> words) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != words.size()
                    || (target == null && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                arguments[i] = convert(words.get(i), parameters[i]);
            }
            method.setAccessible(true);
            Object result = method.invoke(target, arguments);
            return method.getReturnType() == void.class ? Void.TYPE : result;
        }
        throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + words.size() + " arguments");
    }

    static Object convert(String word, Class<?> type) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == byte.class) return Byte.parseByte(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == ElvaToCallback.class) return PRINTING_CALLBACK;
        return word;
    }

    /** Lets the main looper and the background tasks that post to it run. */
    static void letRun() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void print(Object result) {
        if (result == Void.TYPE) {
            return;
        }
        if (result != null && result.getClass().isArray()) {
            System.out.println("  = array of " + Array.getLength(result));
            for (int i = 0; i < Array.getLength(result); i++) {
                System.out.println("  [" + i + "] " + Array.get(result, i));
            }
        } else {
            System.out.println("  = " + result);
        }
    }
}
