// Stand-in for OpenScript's HTTP module: one virtual user's requests and solved variables.
package oracle.oats.scripting.modules.http.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.StringReader;
import java.net.*;
import java.net.http.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.xpath.*;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HTTPService {

    public enum EncodeOptions { None, XMLDecode }

    public enum Source { Html }

    public record Param(String name, String value) {}

    public final Map<String, String> variables = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private String lastResponse = "";

    public void setUserAgent(String agent) {
        headers.put("User-Agent", agent);
    }

    public void setAcceptLanguage(String language) {
        headers.put("Accept-Language", language);
    }

    public Param param(String name, String value) {
        return new Param(name, value);
    }

    public Param param(String nameAndValue) {
        String[] parts = nameAndValue.split("=", 2);
        return new Param(parts[0], parts[1]);
    }

    public Param[] querystring(Param[] params) {
        return params;
    }

    public Param[] postdata(Param[] params) {
        return params;
    }

    public Header[] headers(Header[] headers) {
        return headers;
    }

    public Header header(String name, String value, Header.HeaderAction action) {
        return new Header(name, value, action);
    }

    /**
     * waitFor and both charsets are ignored here, whereas OpenScript encodes the request and
     * decodes the response with the given charsets.
     */
    public void get(int id, String url, Param[] query, Header[] headers, boolean waitFor, String requestCharset, String responseCharset) throws Exception {
        post(id, url, query, null, headers, waitFor, requestCharset, responseCharset);
    }

    public void post(int id, String url, Param[] query, Param[] data, Header[] headers, boolean waitFor, String requestCharset, String responseCharset) throws Exception {
        url = fill(url) + (query == null ? "" : "?" + encode(query));
        System.out.println("[" + id + "] " + url);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        this.headers.forEach(request::setHeader);
        if (data != null)
            request.setHeader("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(encode(data)));
        for (Header header : headers == null ? new Header[0] : headers)
            request.setHeader(header.name(), header.value());
        lastResponse = client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private String encode(Param[] params) {
        return Stream.of(params).map(p -> URLEncoder.encode(fill(p.name()), UTF_8) + "=" + URLEncoder.encode(fill(p.value()), UTF_8)).collect(Collectors.joining("&"));
    }

    private String fill(String text) {
        for (Matcher m; (m = Pattern.compile("\\{\\{([^{},]*),?([^{}]*)}}").matcher(text)).find(); )
            text = text.substring(0, m.start()) + variables.getOrDefault(m.group(1), m.group(2)) + text.substring(m.end());
        return text;
    }

    public void solveXPath(String name, String xpath, String recordedValue, int resultIndex, EncodeOptions encode) throws Exception {
        // Parses the response as XML, so a page that is not well-formed throws here, whereas
        // OpenScript evaluates XPath against HTML pages.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, new InputSource(new StringReader(lastResponse)), XPathConstants.NODESET);
        set(name, nodes.getLength() > resultIndex ? nodes.item(resultIndex).getTextContent() : null, true, encode);
    }

    public void solve(String name, String regex, String recordedValue, boolean required, Source source, int resultIndex, EncodeOptions encode) throws Exception {
        Matcher m = Pattern.compile(regex).matcher(lastResponse);
        String value = null;
        for (int i = 0; i <= resultIndex && m.find(); i++)
            for (int group = 1; i == resultIndex && value == null; group++)
                value = m.group(group);
        set(name, value, required, encode);
    }

    private void set(String name, String value, boolean required, EncodeOptions encode) throws Exception {
        if (value != null)
            variables.put(name, encode == EncodeOptions.XMLDecode ? value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : value);
        else if (required)
            throw new Exception("No value found for " + name);
    }
}
