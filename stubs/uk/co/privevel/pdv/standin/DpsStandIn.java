/*
 * A small local stand-in for the revenue office's authentication and notice services, for tests
 * and trial runs. It is no copy of the real services: it was written from the client stubs
 * (DpsauthenticationStub, DpsStub) and speaks their SOAP 1.1 messages, in their element names and
 * namespaces. Only the JDK's HTTP server and XML classes are used.
 *
 *   POST /dpsauthentication  DPSrequestToken: checks the WS-Security user name and password and
 *                            hands out a token element
 *   POST /dps                DPSquery, DPSdate2Index, DPSretrieve: need that token in the header
 *
 * Notices come from flat files <folder>/<DataType>.txt: each notice's XML, then a line
 * ##NOTICE-SEP##<SequenceNumber>. A request's Entity, when sent, keeps only the notices whose
 * EmployerRef is that reference. Errors come back as SOAP faults whose detail holds
 * <DPSerror errorCode=".." category=".." description=".."/>.
 *
 * Run: java stubs/uk/co/privevel/pdv/standin/DpsStandIn.java PORT FOLDER USER PASSWORD
 * In a test: DpsStandIn s = DpsStandIn.start(0, folder, user, password); ... s.getPort(); s.stop();
 */
package uk.co.privevel.pdv.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DpsStandIn {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSS_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String AUTH_NS = "http://tpvs.ralvavo.gov.uk/dpsauthentication";
    static final String DPS_NS = "http://tpvs.ralvavo.gov.uk/dps";
    static final String SEPARATOR = "##NOTICE-SEP##";
    /** Page size when a retrieve asks for 0 (or fewer) items. */
    static final int DEFAULT_PAGE = 20;

    private final HttpServer server;
    private final File folder;
    private final String user;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** A refused request: becomes a SOAP fault with a DPSerror detail. */
    static class DpsError extends Exception {
        final String code;
        final String category;

        DpsError(String code, String category, String description) {
            super(description);
            this.code = code;
            this.category = category;
        }
    }

    /** One notice of a flat file. */
    static class Notice {
        long sequence;
        String xml;
        LocalDate issueDate;
        String employerRef;
    }

    private DpsStandIn(int port, File folder, String user, String password) throws IOException {
        this.folder = folder;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dpsauthentication", exchange -> handle(exchange, true));
        server.createContext("/dps", exchange -> handle(exchange, false));
    }

    /**
     * Starts serving on the loopback address; port 0 takes a free port (see getPort).
     */
    public static DpsStandIn start(int port, File folder, String user, String password) throws IOException {
        DpsStandIn standIn = new DpsStandIn(port, folder, user, password);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: DpsStandIn PORT FLATFILE_FOLDER USER PASSWORD");
            System.exit(2);
        }
        DpsStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("stand-in listening on http://localhost:" + standIn.getPort()
                + "/dpsauthentication and /dps, notices from " + new File(args[1]).getAbsolutePath());
    }

    private void handle(HttpExchange exchange, boolean authService) throws IOException {
        String answer;
        int status = 200;
        try {
            Document request = parse(exchange.getRequestBody());
            Element envelope = request.getDocumentElement();
            Element header = child(envelope, SOAP_NS, "Header");
            Element body = child(envelope, SOAP_NS, "Body");
            Element operation = body == null ? null : firstElement(body);
            if (!SOAP_NS.equals(envelope.getNamespaceURI()) || operation == null) {
                throw new DpsError("DPS_ERR_UNEXPECTED_ERROR", "Request", "Not a SOAP 1.1 request");
            }
            String name = operation.getLocalName();
            if (authService && "DPSrequestToken".equals(name) && AUTH_NS.equals(operation.getNamespaceURI())) {
                answer = requestToken(header);
            } else if (!authService && DPS_NS.equals(operation.getNamespaceURI())
                    && ("DPSquery".equals(name) || "DPSdate2Index".equals(name) || "DPSretrieve".equals(name))) {
                checkToken(header);
                answer = notices(name, operation);
            } else {
                throw new DpsError("DPS_ERR_UNEXPECTED_ERROR", "Request", "Unknown operation " + name);
            }
        } catch (DpsError e) {
            status = 500;
            answer = fault(e, authService ? AUTH_NS : DPS_NS);
        } catch (Exception e) {
            status = 500;
            answer = fault(new DpsError("DPS_ERR_UNEXPECTED_ERROR", "Internal", String.valueOf(e)),
                    authService ? AUTH_NS : DPS_NS);
        }
        byte[] bytes = envelope(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- authentication service ----

    private String requestToken(Element header) throws DpsError {
        Element usernameToken = child(child(header, WSS_NS, "Security"), WSS_NS, "UsernameToken");
        String givenUser = text(child(usernameToken, WSS_NS, "Username"));
        String givenPassword = text(child(usernameToken, WSS_NS, "Password"));
        // User names are not case sensitive (the program sends them in capitals); passwords are.
        if (givenUser == null || !givenUser.equalsIgnoreCase(user) || !password.equals(givenPassword)) {
            throw new DpsError("DPS_ERR_CREDENTIAL_AUTHENTICATION", "Authentication",
                    "The user name or password is not correct");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        System.out.println("DPSrequestToken " + givenUser + ": token issued");
        String tokenElement = "<AuthenticationToken xmlns=\"" + DPS_NS + "\">" + token + "</AuthenticationToken>";
        return "<DPSrequestTokenResponse xmlns=\"" + AUTH_NS + "\"><DPSrequestTokenResult>"
                + escape(tokenElement) + "</DPSrequestTokenResult></DPSrequestTokenResponse>";
    }

    private void checkToken(Element header) throws DpsError {
        String token = text(child(header, DPS_NS, "AuthenticationToken"));
        if (token == null || !tokens.contains(token.trim())) {
            throw new DpsError("DPS_ERR_TOKEN_AUTHENTICATION", "Authentication",
                    "No valid authentication token in the header");
        }
    }

    // ---- notice service ----

    private String notices(String operationName, Element request) throws Exception {
        String dataType = text(child(request, DPS_NS, "DataType"));
        String entity = text(child(request, DPS_NS, "Entity"));
        List<Notice> notices = load(dataType, entity);

        if ("DPSdate2Index".equals(operationName)) {
            XMLGregorianCalendar date = DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(text(child(request, DPS_NS, "Date")).trim());
            // The calendar date as the client wrote it, so time zones do not shift the day.
            LocalDate day = LocalDate.of(date.getYear(), date.getMonth(), date.getDay());
            long mark = 0;
            for (Notice notice : notices) {
                if (notice.issueDate != null && notice.issueDate.isBefore(day)) {
                    mark = Math.max(mark, notice.sequence);
                }
            }
            System.out.println("DPSdate2Index " + dataType + " " + entity + " " + day + " -> " + mark);
            return "<DPSdate2IndexResponse xmlns=\"" + DPS_NS + "\"><DPSdate2IndexResult>" + mark
                    + "</DPSdate2IndexResult></DPSdate2IndexResponse>";
        }

        long got = Long.parseLong(text(child(request, DPS_NS, "Got")).trim());
        List<Notice> after = new ArrayList<>();
        for (Notice notice : notices) {
            if (notice.sequence > got) {
                after.add(notice);
            }
        }
        if ("DPSquery".equals(operationName)) {
            System.out.println("DPSquery " + dataType + " " + entity + " after " + got + " -> " + after.size());
            return "<DPSqueryResponse xmlns=\"" + DPS_NS + "\"><DPSqueryResult>" + after.size()
                    + "</DPSqueryResult></DPSqueryResponse>";
        }

        String nItemsText = text(child(request, DPS_NS, "NItems"));
        int nItems = nItemsText == null ? 0 : Integer.parseInt(nItemsText.trim());
        if (nItems <= 0) {
            nItems = DEFAULT_PAGE;
        }
        List<Notice> page = after.subList(0, Math.min(nItems, after.size()));
        long highWaterMark = page.isEmpty() ? got : page.get(page.size() - 1).sequence;
        boolean moreData = after.size() > page.size();
        System.out.println("DPSretrieve " + dataType + " " + entity + " after " + got + " -> " + page.size()
                + " notices, mark " + highWaterMark + (moreData ? ", more" : ""));

        StringBuilder out = new StringBuilder("<DPSretrieveResponse xmlns=\"" + DPS_NS + "\"><DPSdata><DPSheader>");
        String service = text(child(request, DPS_NS, "Service"));
        String vendorId = text(child(request, DPS_NS, "VendorID"));
        if (service != null) {
            out.append("<Service>").append(escape(service)).append("</Service>");
        }
        if (vendorId != null) {
            out.append("<VendorID>").append(escape(vendorId)).append("</VendorID>");
        }
        out.append("<MoreData>").append(moreData).append("</MoreData>")
                .append("<NItemsReturned>").append(page.size()).append("</NItemsReturned>")
                .append("<HighWaterMark>").append(highWaterMark).append("</HighWaterMark></DPSheader>");
        for (Notice notice : page) {
            out.append(notice.xml);
        }
        return out.append("</DPSdata></DPSretrieveResponse>").toString();
    }

    /**
     * The notices of one type, in file order, kept to one employer when an entity is given.
     */
    private List<Notice> load(String dataType, String entity) throws Exception {
        if (dataType == null || dataType.trim().isEmpty()) {
            throw new DpsError("DPS_ERR_MISSING_DATATYPE", "Request", "No DataType given");
        }
        File file = new File(folder, dataType.trim() + ".txt");
        if (!dataType.trim().matches("[A-Za-z0-9]+") || !file.isFile()) {
            throw new DpsError("DPS_ERR_UNKNOWN_DATATYPE", "Request", "Unknown DataType " + dataType);
        }
        boolean filter = entity != null && !entity.trim().isEmpty();
        List<Notice> notices = new ArrayList<>();
        StringBuilder xml = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith(SEPARATOR)) {
                xml.append(line).append('\n');
                continue;
            }
            Notice notice = new Notice();
            notice.sequence = Long.parseLong(line.substring(SEPARATOR.length()).trim());
            notice.xml = xml.toString().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim();
            xml.setLength(0);
            Element root = parse(new ByteArrayInputStream(notice.xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            String issueDate = root.getAttribute("IssueDate");
            notice.issueDate = issueDate.isEmpty() ? null : LocalDate.parse(issueDate.trim());
            NodeList refs = root.getElementsByTagNameNS("*", "EmployerRef");
            notice.employerRef = refs.getLength() == 0 ? null : refs.item(0).getTextContent().trim();
            if (!filter || entity.trim().equalsIgnoreCase(notice.employerRef)) {
                notices.add(notice);
            }
        }
        return notices;
    }

    // ---- XML helpers ----

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The first child element of that name, or null (also for a null parent). */
    private static Element child(Element parent, String namespace, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String fault(DpsError error, String namespace) {
        System.out.println("fault " + error.code + ": " + error.getMessage());
        return "<soapenv:Fault><faultcode>soapenv:" + ("Internal".equals(error.category) ? "Server" : "Client")
                + "</faultcode><faultstring>" + escape(error.getMessage()) + "</faultstring><detail>"
                + "<DPSerror xmlns=\"" + namespace + "\" errorCode=\"" + error.code + "\" category=\""
                + error.category + "\" description=\"" + escape(error.getMessage()) + "\"/></detail></soapenv:Fault>";
    }
}
