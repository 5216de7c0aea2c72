/*
 * Reads and rewrites the HTTPS certificate settings in a Tomcat server.xml using dom4j. readValues
 * visits each Connector under Server/Service. It stores keystore file, password and type for port
 * 443 under http keys, and for port 8343 under wcr keys, in a Properties object. writeValues
 * parses a second file, copies those properties into the matching connectors'
 * SSLHostConfig/Certificate element, and saves that file in place, pretty-printed. Unpacker reads
 * the staged copy and writes the live one.
 */
package com.belnovia.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XmlWorker {

    /**
     * Command-line entry point. args[0] is read and its values printed. If args[1] is given, that
     * file is rewritten with those values and then echoed to stdout.
     */
    public static void main(String[] args) throws MigrationException, IOException {
        File f = new File(args[0]);
        XmlWorker x = new XmlWorker();
        Properties p =x.readValues(f);
        System.out.println(p);
        if(args.length > 1){
            Document d = x.writeValues(new File(args[1]),p);
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = new XMLWriter(System.out,format);
            writer.write(d);
        }
    }

    public Document parse(URL url) throws DocumentException {

        SAXReader reader = new SAXReader();
        return reader.read(url);
    }

    public Properties readValues(File f) throws MigrationException {
        Properties p = new Properties();
        try {
            Document d = parse(f.toURI().toURL());
            // Every matched Connector needs a port attribute, because attribute("port") yields
            // null when it is absent. Ports other than 80, 443 and 8343 fall through all branches
            // and are ignored.
            List nodes = d.selectNodes("//Server/Service/Connector");
            for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
                Element e = (Element) iter.next();
                if(e.attribute("port").getValue().equals("80")){
                    continue;
                } else if(e.attribute("port").getValue().equals("443")){
                    String ct = null;
                    String fn;
                    String fp;
                    // Two layouts are handled. Older configs keep keystore attributes on the
                    // Connector itself, while newer ones nest them in SSLHostConfig/Certificate.
                    if(e.element("SSLHostConfig") == null){
                        // Connector without SSLHostConfig: read the legacy keystore attributes.
                        Migrator.printStatus(2, "Tomcat", "WARNING: Non-standard server.xml detected.  Manual changes may be needed.");
                        fn = e.attribute("keystoreFile").getValue();
                        fp = e.attribute("keystorePass").getValue();
                        // attributeValue returns null when the attribute is absent, so
                        // keystoreType is optional, while keystoreFile and keystorePass must
                        // exist.
                        ct = e.attributeValue("keystoreType");
                    } else {
                        fn = e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").getValue();
                        fp = e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").getValue();
                    }
                    p.setProperty("httpsCert",fn);
                    p.setProperty("httpsCertPass",fp);
                    // httpsType is set only by the legacy branch. In the nested layout, the 443
                    // keystore type is not read.
                    if(ct != null) { p.setProperty("httpsType",ct); }
                } else if(e.attribute("port").getValue().equals("8343")){
                    // Port 8343 is read only in the nested layout. Alias and type are optional,
                    // and file and password are required.
                    String fn = e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").getValue();
                    String fp = e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").getValue();
                    String al = e.element("SSLHostConfig").element("Certificate").attributeValue("certificateKeyAlias");
                    String ct = e.element("SSLHostConfig").element("Certificate").attributeValue("certificateKeystoreType");
                    p.setProperty("wcrCert", fn);
                    p.setProperty("wcrCertPass",fp);
                    if(al != null) { p.setProperty("wcrAlias", al); }
                    if(ct != null) { p.setProperty("wcrType", ct); }
                }
            }
        } catch (DocumentException | MalformedURLException e){
            throw new MigrationException("Error processing tomcat source configuration", e);
        }
        return p;
    }

    public Document writeValues(File f, Properties p) throws MigrationException {
        Document d;
        try {
            d = parse(f.toURI().toURL());
            List nodes = d.selectNodes("//Server/Service/Connector");
            for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
                Element e = (Element) iter.next();
                if(e.attribute("port").getValue().equals("80")){
                    continue;
                } else if(e.attribute("port").getValue().equals("443")){
                    // The target's 443 connector must already use the nested layout with both
                    // attributes present, since setValue changes existing attributes only.
                    e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").setValue(p.getProperty("httpsCert"));
                    e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").setValue(p.getProperty("httpsCertPass"));
                    // addAttribute adds the attribute or replaces its value, so a legacy type
                    // carries over even if the target lacked it.
                    if(p.getProperty("httpsType") != null) { e.element("SSLHostConfig").element("Certificate").addAttribute("certificateKeystoreType",p.getProperty("httpsType"));}
                }
                // The 8343 settings are written only when the source supplied a wcr certificate,
                // so an absent source connector leaves the target's values unchanged.
                if(e.attribute("port").getValue().equals("8343") && p.getProperty("wcrCert") != null){
                    e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").setValue(p.getProperty("wcrCert"));
                    e.element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").setValue(p.getProperty("wcrCertPass"));
                    e.element("SSLHostConfig").element("Certificate").addAttribute("certificateKeyAlias",p.getProperty("wcrAlias"));
                    e.element("SSLHostConfig").element("Certificate").addAttribute("certificateKeystoreType",p.getProperty("wcrType"));
                }
            }
            OutputFormat format = OutputFormat.createPrettyPrint();
            // newOutputStream truncates the file. This works on the same file because the document
            // was fully parsed into memory first.
            XMLWriter writer = new XMLWriter(java.nio.file.Files.newOutputStream(f.toPath()),format);
            writer.write(d);
            writer.close();
        } catch (DocumentException | IOException e){
            throw new MigrationException("Error processing tomcat source configuration", e);
        }
        return d;
    }
}
