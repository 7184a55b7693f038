/*
 * Writes the current local time as the signing time into the signed signature properties of the
 * XAdES signature being built. It acts only when the policy's standard is XADES and either the
 * context asks for a signing time or the policy lists it as required; otherwise the JAXB signature
 * tree is left untouched.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.SignedPropertiesType;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

public class SigningTimeGenerator extends GeracaoAtributo{

	public SigningTimeGenerator(ContextoAssinaturaXML contexto, ContextoAssinador assinador,
			ObjectFactory objectFactory, SignatureType signatureType, int indexDocumento, NodeTriple nodeTriple,
			IdGenerator idGenerator){
		super(contexto, assinador, objectFactory, signatureType, indexDocumento, nodeTriple, idGenerator);
	}
	
	@Override
	public void gerarAtributo() throws ExcecaoXML {
		
		// A policy with standard XML never gets a signing time, even when isIncluirSigningTime is
		// true.
		if (contextoXML.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
			if (contextoXML.isIncluirSigningTime() || contextoXML.getPoliticaAssinatura().isAtributoObrigatorio(SignatureQNames.SIGNING_TIME.getLocalPart())) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// printDateTime yields an xsd:dateTime lexical string carrying the default time
				// zone offset.
				String dataAssinatura = DatatypeConverter.printDateTime(calendar);
				// Expects the first Object of the signature to hold QualifyingProperties as its
				// first content item, with SignedProperties and SignedSignatureProperties present.
				// Without them this line throws, so the step that creates them must run before
				// this one.
				SignedPropertiesType propriedadesAssinadas = ((QualifyingPropertiesType) assinatura.getObject().get(0).getContent().get(0)).getSignedProperties();
				propriedadesAssinadas.getSignedSignatureProperties().setSigningTime(dataAssinatura);
			}
		}
	}

}
