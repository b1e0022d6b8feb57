// Stand-in for OpenScript's ADF load module.
package oracle.oats.scripting.modules.adfload.api;

import oracle.oats.scripting.modules.http.api.HTTPService;

public class AdfLoadService {

    public enum VariableType { RICHCOMPONENT }

    private final HTTPService http;

    public AdfLoadService(HTTPService http) {
        this.http = http;
    }

    public AdfVariable getAdfVariable(String name, String xpath, String recordedValue, int first, int last, VariableType type, HTTPService.EncodeOptions encode) {
        return new AdfVariable(name, xpath, encode);
    }

    public void solveGroupAdf(AdfVariable[] variables) throws Exception {
        for (AdfVariable variable : variables)
            http.solveXPath(variable.name(), variable.xpath(), null, 0, variable.encode());
    }
}
