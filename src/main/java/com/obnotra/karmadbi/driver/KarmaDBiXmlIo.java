/*
 * Writes a KarmaDBiDataResult as an indented ISO-8859-1 XML document by driving a SAX
 * ContentHandler, and parses the same shape back into entity objects through DOM. The shape is
 * dataresult, holding one status and any number of resultset elements; each resultset holds
 * metadata with column elements whose attributes carry the column properties, then data with
 * datarow elements of field text. Writing drains each result set's row cursor through
 * hasNext/next. Reading walks child nodes and picks elements by name, so the indentation text
 * nodes that write emits are skipped. The cr helpers build the objects bottom-up: result set, then
 * its metadata and rows.
 */
package com.obnotra.karmadbi.driver;

import com.obnotra.karmadbi.driver.entities.KarmaDBiColumnMetaData;
import com.obnotra.karmadbi.driver.entities.KarmaDBiDataResult;
import com.obnotra.karmadbi.driver.entities.KarmaDBiDataRow;
import com.obnotra.karmadbi.driver.entities.KarmaDBiDataStatus;
import com.obnotra.karmadbi.driver.entities.KarmaDBiResultSet;
import com.obnotra.karmadbi.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class KarmaDBiXmlIo extends XmlUtil {

  /**
   * Element and attribute names shared by write and read; renaming one changes the format in both
   * directions.
   */
  private static final String FIELD = "field";

  private static final String DATAROW = "datarow";

  private static final String DATA = "data";

  /**
   * Passed as both namespace URI and local name so that only the qualified name identifies each
   * element, and as the empty content returned for external entities.
   */
  private static final String BLANK = "";

  private static final String COLUMN = "column";

  private static final String SCALE = "scale";

  private static final String TYPE = "type";

  private static final String PRECISION = "precision";

  private static final String DISPLAYSIZE = "displaysize";

  private static final String TYPENAME = "typename";

  private static final String CLASSNAME = "classname";

  private static final String LABEL = "label";

  private static final String METADATA = "metadata";

  private static final String RESULTSET = "resultset";

  /**
   * Attribute type string that AttributesImpl records for each attribute written.
   */
  private static final String CDATA = "CDATA";

  private static final String ID = "id";

  private static final String STATUS = "status";

  private static final String DATARESULT = "dataresult";

  private static final String UPDATECOUNT = "updatecount";

  /**
   * Emits rows from each result set's current cursor position onward, so a result set already
   * iterated, or written once before, produces an empty data element. The stream is closed at the
   * end, including the caller's stream.
   */
  static public void write(KarmaDBiDataResult idr, OutputStream os) throws IOException, SAXException {
    OutputFormat of = new OutputFormat("XML", "ISO-8859-1", true);
    of.setIndent(1);
    of.setIndenting(true);

    XMLSerializer serializer = new XMLSerializer(os, of);

    // As a ContentHandler
    ContentHandler hd = serializer.asContentHandler();

    hd.startDocument();
    // One attribute list is reused for every element and cleared before each use; without the
    // clear calls, attributes from the previous element would carry over.
    AttributesImpl atts = new AttributesImpl();

    hd.startElement(BLANK, BLANK, DATARESULT, atts);
    // Write status
    hd.startElement(BLANK, BLANK, STATUS, atts);
    // Status is always written empty, which matches crStatus ignoring the node's content.
    hd.endElement(BLANK, BLANK, STATUS);
    // Iterate on datasets

    for (int i = 0; i < idr.getResultSetCount(); i++) {

      KarmaDBiResultSet irs = idr.getResultSet(i);
      // ResultSet id = i

      atts.clear();
      // The id is the list index, and crResultSet reads it back with setId.
      atts.addAttribute(BLANK, BLANK, ID, CDATA, String.valueOf(i));
      atts.addAttribute(BLANK, BLANK, UPDATECOUNT, CDATA, String.valueOf(irs.getUpdateCount()));
      hd.startElement(BLANK, BLANK, RESULTSET, atts);

      atts.clear();
      hd.startElement(BLANK, BLANK, METADATA, atts);

      // Write out each metadata item
      for (int j = 0; j < irs.getColumnCount(); j++) {

        KarmaDBiColumnMetaData icmd = irs.getMetaData(j);

        atts.clear();
        // Readers insert each column at this id, so ids must run 0, 1, 2 in document order.
        atts.addAttribute(BLANK, BLANK, ID, CDATA, String.valueOf(j));
        atts.addAttribute(BLANK, BLANK, LABEL, CDATA, icmd.getLabel());
        atts.addAttribute(BLANK, BLANK, CLASSNAME, CDATA, icmd.getClassName());
        atts.addAttribute(BLANK, BLANK, TYPENAME, CDATA, icmd.getTypeName());
        atts.addAttribute(BLANK, BLANK, DISPLAYSIZE, CDATA, String.valueOf(icmd.getDisplaySize()));
        atts.addAttribute(BLANK, BLANK, PRECISION, CDATA, String.valueOf(icmd.getPrecision()));
        atts.addAttribute(BLANK, BLANK, TYPE, CDATA, String.valueOf(icmd.getType()));
        atts.addAttribute(BLANK, BLANK, SCALE, CDATA, String.valueOf(icmd.getScale()));
        hd.startElement(BLANK, BLANK, COLUMN, atts);
        hd.endElement(BLANK, BLANK, COLUMN);

      }

      hd.endElement(BLANK, BLANK, METADATA);

      atts.clear();
      hd.startElement(BLANK, BLANK, DATA, atts);

      KarmaDBiDataRow rsr = null;
      int row = 0;
      // Iterate over data rows
      while (irs.hasNext()) {
        // Advancing here moves the result set's own cursor; after the loop it rests on the last
        // row.
        rsr = irs.next();

        atts.clear();
        // A local counter numbers the rows from 0 even when the cursor started past the first row.
        atts.addAttribute(BLANK, BLANK, ID, CDATA, String.valueOf(row));
        hd.startElement(BLANK, BLANK, DATAROW, atts);

        // Every row must hold at least getColumnCount values, none of them null, because
        // get(k).toCharArray() runs for each column.
        for (int k = 0; k < irs.getColumnCount(); k++) {
          atts.clear();
          atts.addAttribute(BLANK, BLANK, ID, CDATA, String.valueOf(k));
          hd.startElement(BLANK, BLANK, FIELD, atts);

          char[] chs = rsr.get(k).toCharArray();
          hd.characters(chs, 0, chs.length);

          hd.endElement(BLANK, BLANK, FIELD);

        }
        hd.endElement(BLANK, BLANK, DATAROW);
        row++;
      }
      hd.endElement(BLANK, BLANK, DATA);
      hd.endElement(BLANK, BLANK, RESULTSET);
    }

    hd.endElement(BLANK, BLANK, DATARESULT);
    hd.endDocument();

    os.close();
  }

  /**
   * Validation is enabled, but DefaultHandler ignores validation errors and warnings and throws
   * only on fatal ones, so only malformed XML stops the parse.
   */
  static public KarmaDBiDataResult read(InputStream is) throws IOException, ParserConfigurationException, SAXException {

    Document doc = null;
    KarmaDBiDataResult idr = new KarmaDBiDataResult();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setValidating(true);
    // Do not resolve external entities from the incoming document
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    dbf.setXIncludeAware(false);
    DocumentBuilder db = dbf.newDocumentBuilder();

    db.setErrorHandler(new DefaultHandler());
    // Replaces any external entity or DTD with empty content, so nothing outside the stream is
    // fetched.
    db.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(BLANK));
      }
    });

    doc = db.parse(is);

    // The dataresult element must be the document's first child node; a leading comment,
    // processing instruction or DOCTYPE node leads to the SAXException below.
    Node top = doc.getFirstChild();

    if (top != null && top.getNodeName().equals(DATARESULT)) {

      NodeList tl = top.getChildNodes();

      // If several status elements appear, the last one wins; result sets are added in document
      // order.
      for (int l = 0; l < tl.getLength(); l++) {
        Node node = tl.item(l);
        // <status></status>
        if (node.getNodeName().equals(STATUS))
          idr.setStatus(crStatus(node));
        // <resultset></resultset>
        if (node.getNodeName().equals(RESULTSET))
          idr.add(crResultSet(node));
      }

    } else {
      throw new SAXException("Node: dataresult not found");
    }

    return idr;
  }

  /**
   * Returns a fresh status regardless of the node's content.
   */
  static public KarmaDBiDataStatus crStatus(Node node) {
    KarmaDBiDataStatus status = new KarmaDBiDataStatus();
    return status;
  }

  static public KarmaDBiResultSet crResultSet(Node node) {
    KarmaDBiResultSet irs = new KarmaDBiResultSet();
    irs.setUpdateCount(getIntNamedAttr(node, UPDATECOUNT));
    irs.setId(getIntNamedAttr(node, ID));

    // Metadata is read before data, although the rows do not depend on it.
    crMetaData(irs, getNamedChild(node, METADATA));
    crData(irs, getNamedChild(node, DATA));

    return irs;
  }

  /**
   * Each column is inserted at its own id: ids 0, 1, 2 in order build the list, while an id
   * greater than the current size throws IndexOutOfBoundsException, and a duplicate id shifts the
   * earlier entry right.
   */
  static public void crMetaData(KarmaDBiResultSet irs, Node node) {

    NodeList nl = node.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node cn = nl.item(i);
      if (cn.getNodeName().equals(COLUMN)) {
        KarmaDBiColumnMetaData icmd = crColumnMetaData(cn);
        irs.addMetaData(icmd.getId(), icmd);
      }
    }
  }

  static public KarmaDBiColumnMetaData crColumnMetaData(Node node) {

    KarmaDBiColumnMetaData icmd = new KarmaDBiColumnMetaData();

    icmd.setId(getIntNamedAttr(node, ID));
    icmd.setLabel(getNamedAttr(node, LABEL));
    icmd.setClassName(getNamedAttr(node, CLASSNAME));
    icmd.setDisplaySize(getIntNamedAttr(node, DISPLAYSIZE));
    icmd.setPrecision(getIntNamedAttr(node, PRECISION));
    icmd.setScale(getIntNamedAttr(node, SCALE));
    icmd.setType(getIntNamedAttr(node, TYPE));
    icmd.setTypeName(getNamedAttr(node, TYPENAME));

    return icmd;

  }

  static public void crData(KarmaDBiResultSet irs, Node node) {

    NodeList nl = node.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node cn = nl.item(i);
      if (cn.getNodeName().equals(DATAROW)) {
        KarmaDBiDataRow idr = crDataRow(cn);
        irs.addDataRow(idr);
      }
    }
  }

  /**
   * Values are placed by the order of field elements, not by their id attribute; for three fields
   * the values land at 0, 1 and 2.
   */
  static public KarmaDBiDataRow crDataRow(Node node) {
    KarmaDBiDataRow idr = new KarmaDBiDataRow();

    NodeList nl = node.getChildNodes();
    int col = 0;
    for (int i = 0; i < nl.getLength(); i++) {
      Node cn = nl.item(i);
      if (cn.getNodeName().equals(FIELD)) {
        idr.set(col, getTextChild(cn));
        col++;
      }
    }

    return idr;
  }

}
