/*
 * Plays the script class twice against the local HTTPS login host and expects exactly one failed
 * iteration.
 */
import oracle.oats.scripting.modules.basic.api.IteratingVUserScript;
import org.junit.*;

public class ScriptTest {

    @Test
    public void aliceSignsOutAndBobIsRefused() throws Exception {
        // Set these before LoginHost.main, because the default SSLContext reads them only when it
        // is first built, and both the host and HttpClient use that context.
        System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        LoginHost.main(new String[] {"8443", "alice:wonderland", "bob:other"});
        Assert.assertEquals(1, IteratingVUserScript.play("script", 2));
    }
}
