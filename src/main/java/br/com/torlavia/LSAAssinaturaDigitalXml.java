/*
 * Prepares an XML signature: it forces SHA-256 as the hash, runs the base setup, then sets
 * canonicalisation and XMLDSig options to fixed defaults. Each default is overridden by its
 * optional parameter.
 */
package br.com.torlavia;

import br.com.torlavia.assinatura.AssinaturaDigitalXml;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalAlgoritmoHashEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalXmlParametrosEnum;
import br.com.torlavia.exception.LSAAssinaturaDigitalException;

public class LSAAssinaturaDigitalXml extends LSAAssinaturaDigitalBase {

    @Override
    public void doIniciaAssinatura() throws LSAAssinaturaDigitalException {
        // Assigned before super.doIniciaAssinatura(), so the base setup already runs with SHA-256
        // in place.
        assinatura.setAlgoritmoHash(AssinaturaDigitalAlgoritmoHashEnum.SHA256);
        
        super.doIniciaAssinatura();
        
        // Library lookups that go through the thread context class loader, such as JAXP factory
        // discovery, will search the loader that loaded this class.
        Thread.currentThread().setContextClassLoader(LSAAssinaturaDigitalXml.class.getClassLoader());
        AssinaturaDigitalXml assinaturaXml = (AssinaturaDigitalXml) assinatura;
        
        // Defaults are inclusive canonicalisation without comments, simplified XMLDSig and no
        // enveloped XPath. Each one is replaced only when its parameter key is present.
        assinaturaXml.setTipoCanonicalizacadorInclusivo(false);
        assinaturaXml.setGeraXMLDSigSimplificado(true);
        assinaturaXml.setGeraXPathEnveloped(false);
        
        if (parametros.has(AssinaturaDigitalXmlParametrosEnum.GERAR_XML_DSIG_SIMPLIFICADO.toString())) {
            assinaturaXml.setGeraXMLDSigSimplificado(parametros.getBoolean(
                    AssinaturaDigitalXmlParametrosEnum.GERAR_XML_DSIG_SIMPLIFICADO.toString()));
        }
        if (parametros.has(AssinaturaDigitalXmlParametrosEnum.GERAR_XPATH_ENVELOPED.toString())) {
            assinaturaXml.setGeraXPathEnveloped(parametros.getBoolean(
                    AssinaturaDigitalXmlParametrosEnum.GERAR_XPATH_ENVELOPED.toString()));
        }
        if (parametros.has(AssinaturaDigitalXmlParametrosEnum.TIPO_CANONICALIZADOR.toString())) {
            // The canonicalizer is given as an integer code through a separate setter from the
            // boolean one set above.
            assinaturaXml.setTipoCanonicalizador(parametros.getInt(AssinaturaDigitalXmlParametrosEnum.TIPO_CANONICALIZADOR.toString()));
        }
    }
}
