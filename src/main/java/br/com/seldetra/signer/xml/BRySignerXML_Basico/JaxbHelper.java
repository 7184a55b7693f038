/*
 * Turns XML streams or DOM nodes into objects of the schema package, and marshals such objects
 * back, all through one static JAXBContext. getInstance has to run first, because it alone creates
 * that context and the other static methods read it without a check. A fresh marshaller is made
 * for each call, and the dsig flag chooses which namespace prefix mapper it carries. Failures in
 * the marshal and unmarshal helpers come back as ExcecaoXML under one message key.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Node;

public class JaxbHelper
{

    /**
     * Creates the instance and the context on the first call only; later calls return the stored
     * instance without touching the context again.
     */
    public static JaxbHelper getInstance() throws ExcecaoXML
    {
        if (instance == null)
        {
            instance = new JaxbHelper();

            try {
                // A NoClassDefFoundError on the first attempt leads to one identical retry. A
                // second such error becomes a JAXBException, which the outer catch wraps in
                // ExcecaoXML, as it does any other exception.
                try {
                    context = JAXBContext.newInstance(SCHEMA_PACKAGE, JaxbHelper.class.getClassLoader());
                } catch (NoClassDefFoundError ncdfe){
                    try {
                        context = JAXBContext.newInstance(SCHEMA_PACKAGE, JaxbHelper.class.getClassLoader());
                    } catch (NoClassDefFoundError ncdfe1) {
                        throw new JAXBException("Erro ao carregar contexto XML!", ncdfe1);
                    }
                }

            } catch (Exception e) {

                throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);

            }
        }

        return instance;
    }

    private static void marshalToNode(final Object objeto, final Node node, boolean dsig) throws ExcecaoXML
    {
		try {
			createMarshaller(dsig).marshal(objeto, node);
		} catch (JAXBException e) {
			throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
		}
    }

    /**
     * Always uses the non-dsig prefix mapper, and wraps any exception, not only JAXBException.
     */
    private static void marshalToStream(final Object objeto, OutputStream stream) throws ExcecaoXML
    {
        try {
        	createMarshaller(false).marshal(objeto, stream);
        } catch (Exception e) {
            throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
        }
	}

    /**
     * Setting JAXB_FRAGMENT to true leaves out the XML declaration, so the output can be embedded
     * in another document or node. Errors from setting properties reach the caller unwrapped.
     */
    public static Marshaller createMarshaller(boolean dsig) throws JAXBException, PropertyException
    {
        final Marshaller m = context.createMarshaller();

        m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

        if(!dsig)
        {
            // If loading XmlPrefixMapper raises NoClassDefFoundError, the same property is set
            // under the name used by the JAXB implementation bundled in the JDK, with
            // InternalXmlPrefixMapper instead.
            try
            {
                m.setProperty("com.sun.xml.bind.namespacePrefixMapper", new XmlPrefixMapper());
            }
            catch (NoClassDefFoundError e)
            {
                m.setProperty("com.sun.xml.internal.bind.namespacePrefixMapper", new InternalXmlPrefixMapper());
            }
        }
        else
        {
            try
            {
                m.setProperty("com.sun.xml.bind.namespacePrefixMapper", new XmlDsigPrefixMapper());
            }
            catch (NoClassDefFoundError e)
            {
                m.setProperty("com.sun.xml.internal.bind.namespacePrefixMapper", new InternalDsigPrefixMapper());
            }
        }

        return m;
    }

    public static <T> T unmarshalStream(InputStream stream, Class<T> clazz) throws ExcecaoXML {
        try {
            final Unmarshaller um = context.createUnmarshaller();

            // Entidades externas desabilitadas para evitar XXE
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            // Passing clazz binds the root element to that type whatever its element name, and
            // getValue unwraps the resulting JAXBElement.
            return um.unmarshal(factory.createXMLStreamReader(stream), clazz).getValue();
        } catch (JAXBException e) {
            throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
        } catch (XMLStreamException e) {
            throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
        }
    }

    public static <T> T unmarshalNode(final Node node, final Class<T> clazz) throws ExcecaoXML
    {
        try {
            final Unmarshaller um = context.createUnmarshaller();

            return um.unmarshal(node, clazz).getValue();

        } catch (JAXBException e) {

            throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);

        }
    }

    private static JaxbHelper instance;

    /**
     * Stays null until getInstance succeeds, and is shared by every static method here.
     */
    private static JAXBContext context = null;

    /**
     * JAXBContext.newInstance looks up the bound classes in this package through the class loader
     * of JaxbHelper.
     */
    private static final String SCHEMA_PACKAGE = "br.com.seldetra.signer.xml.schema";

}
