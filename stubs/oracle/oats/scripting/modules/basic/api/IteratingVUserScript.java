// Stand-in for the OpenScript host: plays a script as one virtual user.
package oracle.oats.scripting.modules.basic.api;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.List;
import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.http.api.HTTPService;

public abstract class IteratingVUserScript {

    public interface Databank {
        void getNextDatabankRecord() throws Exception;
    }

    private final HTTPService http = new HTTPService();
    private int record;

    public abstract void initialize() throws Exception;

    public abstract void run() throws Exception;

    public abstract void finish() throws Exception;

    /**
     * thinkTime is ignored here, whereas OpenScript can pause before the step for it, depending on
     * its think-time playback setting.
     */
    public void beginStep(String name, int thinkTime) {
        System.out.println(name);
    }

    /**
     * Empty here, whereas OpenScript closes the step and reports its timing in the results.
     */
    public void endStep() {
    }

    public Databank getDatabank(String name) {
        return () -> {
            List<String> rows = Files.readAllLines(Path.of("databank", name + ".csv"));
            String[] columns = rows.get(0).split(","), values = rows.get(record++ % (rows.size() - 1) + 1).split(",", -1);
            for (int i = 0; i < columns.length; i++)
                http.variables.put("db." + name + "." + columns[i], values[i]);
        };
    }

    public static int play(String scriptClass, int iterations) throws Exception {
        IteratingVUserScript script = (IteratingVUserScript) Class.forName(scriptClass).getDeclaredConstructor().newInstance();
        for (Field field : script.getClass().getDeclaredFields())
            if (field.isAnnotationPresent(ScriptService.class)) {
                field.setAccessible(true);
                field.set(script, field.getType() == HTTPService.class ? script.http : new AdfLoadService(script.http));
            }
        script.initialize();
        int failed = 0;
        for (int i = 1; i <= iterations; i++)
            try {
                script.run();
            } catch (Exception e) {
                System.out.println("Iteration " + i + " failed: " + e.getMessage());
                failed++;
            }
        script.finish();
        return failed;
    }

    public static void main(String[] args) throws Exception {
        System.exit(play(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1));
    }
}
