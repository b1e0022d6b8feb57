// Stand-in for OpenScript's HTTP header.
package oracle.oats.scripting.modules.http.api;

public record Header(String name, String value, HeaderAction action) {

    public enum HeaderAction { Modify }
}
