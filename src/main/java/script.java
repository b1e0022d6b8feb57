/*
 * Drives one virtual user through an Oracle Access Manager login, the Identity Manager
 * self-service page, a sign-out triggered through an ADF rich-client event, and the redirect back
 * to the login page. Each step pulls values out of the previous response into named variables, and
 * later requests reference them as {{name,fallback}}. The order of the requests is therefore
 * fixed: a variable must be solved from a response before any URL, parameter or header that uses
 * it. Credentials and the login host come from the AtsCredentials databank.
 */
import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.adfload.api.AdfVariable;
import oracle.oats.scripting.modules.basic.api.IteratingVUserScript;
import oracle.oats.scripting.modules.basic.api.ScriptService;
import oracle.oats.scripting.modules.http.api.HTTPService;
import oracle.oats.scripting.modules.http.api.Header;

public class script extends IteratingVUserScript {

    @ScriptService
    HTTPService http;

    @ScriptService
    AdfLoadService adfload;

    @Override
    public void initialize() throws Exception {

        // These settings apply to every request this virtual user sends, because initialize runs
        // once before the iterations.
        http.setUserAgent("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.04506.648; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729; InfoPath.1)");
        http.setAcceptLanguage("en-us");
    }

    @Override
    public void run() throws Exception {

        // This must come before the first request, since every URL and credential below reads the
        // current databank record. Fetching the next record here gives each iteration the next set
        // of credentials.
        getDatabank("AtsCredentials").getNextDatabankRecord();

        beginStep("[1] Login - Oracle Access Manager 11g", 0);

        http.get(89, "https://{{db.AtsCredentials.login-host,login.example}}/oim", null, null, true, "UTF8", "UTF8");

        // The login form's action and request_id are read from the /oim response, which redirects
        // to the login page. The submit request below depends on both values.
        http.solveXPath("web.formaction.loginData", ".//FORM[@name='loginData']/@action",
                        "/oam/server/auth_cred_submit", 0, HTTPService.EncodeOptions.None);

        http.solveXPath("web.input.requestid", ".//INPUT[@name='request_id']/@value",
                        "4488620758284806012", 0, HTTPService.EncodeOptions.None);

        http.get(100, "https://{{db.AtsCredentials.login-host,login.example}}/oam/pages/images/LoginContainer_bg.png", null, null, true, null, "GB18030");

        // The URL joins the login host with the solved form action, so the credentials go to
        // whatever action path the form declared.
        http.post(104, "https://{{db.AtsCredentials.login-host,login.example}}{{web.formaction.loginData,/oam/server/auth_cred_submit}}",
                  null,
                  http.postdata(new HTTPService.Param[] {
                                    http.param("username", "{{db.AtsCredentials.username}}"),
                                    http.param("password", "{{db.AtsCredentials.password}}"),
                                    http.param("request_id", "{{web.input.requestid,4488620758284806012}}")
                                }), null, true, "UTF8", "UTF8");


        // The regular expression captures the quoted third argument of the page's _addParam(query,
        // "_afrLoop", ...) script call. The Self.jspx request in step 2 sends that value as its
        // _afrLoop parameter.
        http.solve("-afrLoop1", "query = _addParam\\(query, \"_afrLoop\", \"(.+?)\"\\);",
                   "", false, HTTPService.Source.Html, 0, HTTPService.EncodeOptions.None);

        endStep();

        beginStep("[2] ORACLE Identity Manager Self Service Console", 0);

        http.get(112, "https://{{db.AtsCredentials.login-host,login.example}}/oim/faces/pages/Self.jspx",
                 http.querystring(new HTTPService.Param[] {
                                      http.param("_afrLoop", "{{-afrLoop1,6210615231412932}}"),
                                      http.param("_afrWindowMode", "0"),
                                      http.param("_afrWindowId", "null")
                                  }), null, true, "UTF8", "UTF8");

        http.solveXPath("web.framesrc.afrPushIframe", ".//IFRAME[@name='afr::PushIframe']/@src", "/oim/afr/blank.html", 0, HTTPService.EncodeOptions.None);

        // The ctrl-state value is taken from the first occurrence in the HTML, ending at a quote
        // or an ampersand. It goes into the sign-out post's query string.
        http.solve("_adf.ctrl-state", "_adf\\.ctrl-state=(.+?)[\"&']", "", true, HTTPService.Source.Html, 0, HTTPService.EncodeOptions.None);

        // The first variable resolves the id of the form that allows uploads. The second resolves
        // the full id of the navigation item whose short description is Sign Out. Both name the
        // target of the sign-out event below.
        adfload.solveGroupAdf(new AdfVariable[] {
                                  adfload.getAdfVariable("adf_comp_FORM","/AdfRichForm[@usesUpload='true']/@id","FORM",-1,-1, AdfLoadService.VariableType.RICHCOMPONENT,HTTPService.EncodeOptions.None),
                                  adfload.getAdfVariable("adf_comp_PANEL_PAGEGLOBAL_NAVIGATION_REGIONcni6","//AdfRichCommandNavigationItem[@shortDesc='Sign Out']/@fullId","PANEL_PAGE:GLOBAL_NAVIGATION_REGION:cni6",-1,-1, AdfLoadService.VariableType.RICHCOMPONENT,HTTPService.EncodeOptions.None)
                              });

        http.solveXPath("web.input.javaxfacesViewState", ".//INPUT[@name='javax.faces.ViewState']/@value", "!183fawj1sg", 0, HTTPService.EncodeOptions.None);

        http.get(118, "https://{{db.AtsCredentials.login-host,login.example}}{{web.framesrc.afrPushIframe,/oim/afr/blank.html}}",
                 null, null, true, "UTF8", "UTF8");


        // The body carries an ADF action event aimed at the Sign Out item, both as the event
        // parameter and as an event.<id> message of type action. The rich-message headers make the
        // server process it as an ADF event post.
        http.post(122, "https://{{db.AtsCredentials.login-host,login.example}}/oim/faces/pages/Self.jspx",
                  http.querystring(new HTTPService.Param[] {
                                       http.param("_adf.ctrl-state", "{{_adf.ctrl-state,yp2c5cfqt_4}}")
                                   }),
                  http.postdata(new HTTPService.Param[] {
                                    http.param("org.apache.myfaces.trinidad.faces.FORM", "{{adf_comp_FORM,FORM}}"),
                                    http.param("javax.faces.ViewState={{web.input.javaxfacesViewState,!183fawj1sg}}"),
                                    http.param("event", "{{adf_comp_PANEL_PAGEGLOBAL_NAVIGATION_REGIONcni6,PANEL_PAGE:GLOBAL_NAVIGATION_REGION:cni6}}"),
                                    http.param("event.{{adf_comp_PANEL_PAGEGLOBAL_NAVIGATION_REGIONcni6,PANEL_PAGE:GLOBAL_NAVIGATION_REGION:cni6}}", "<m xmlns=\"http://oracle.com/richClient/comm\"><k v=\"type\"><s>action</s></k></m>")
                                }),
                  http.headers(new Header[] {
                                   http.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8", Header.HeaderAction.Modify),
                                   http.header("Adf-Rich-Message", "true", Header.HeaderAction.Modify),
                                   http.header("Cache-Control", "no-cache", Header.HeaderAction.Modify)
                               }), true, "UTF8", "UTF8");


        // Either of two redirect forms is accepted: a redirect element containing text, or a
        // redirect element with a url attribute. XMLDecode turns entities such as &amp; in the
        // captured URL back into plain characters before it is reused in step 3.
        http.solve("RedirectURL", "(?:<redirect.*>(.+?)<)|(?:<redirect url\\s*=\\s*\"(.+?)\"/>)", "", true, HTTPService.Source.Html, 0, HTTPService.EncodeOptions.XMLDecode);

        endStep();

        beginStep("[3] Single Sign-Off", 0);

        http.get(126, "https://{{db.AtsCredentials.login-host,login.example}}{{RedirectURL,/oim/adfAuthentication?logout=true&end_url=/oim/faces/pages/Self.jspx}}",
                 null, null, true, "UTF8", "UTF8");

        // The RedirectForm action becomes the step 4 target. Its fallback is itself built from the
        // databank host.
        http.solveXPath("web.formaction.RedirectForm", ".//FORM[@name='RedirectForm']/@action",
                        "https://{{db.AtsCredentials.login-host,login.example}}/oim/faces/pages/Self.jspx", 0, HTTPService.EncodeOptions.None);
        endStep();

        beginStep("[4] Login - Oracle Access Manager 11g", 0);

        // The whole URL comes from the solved RedirectForm action, with no fixed host prefix,
        // because that action is already an absolute URL.
        http.get(134, "{{web.formaction.RedirectForm,https://{{db.AtsCredentials.login-host,login.example}}/oim/faces/pages/Self.jspx}}", null,
                 http.headers(new Header[] {http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)}), true, "UTF8", "UTF8");

        http.get(140, "https://{{db.AtsCredentials.login-host,login.example}}/oam/pages/images/LoginContainer_bg.png", null,
                 http.headers(new Header[] {http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)}), true, null, "GB18030");

        endStep();

    }

    @Override
    public void finish() throws Exception {
    }
}
