// Stand-in for OpenScript's ADF variable.
package oracle.oats.scripting.modules.adfload.api;

import oracle.oats.scripting.modules.http.api.HTTPService;

public record AdfVariable(String name, String xpath, HTTPService.EncodeOptions encode) {
}
