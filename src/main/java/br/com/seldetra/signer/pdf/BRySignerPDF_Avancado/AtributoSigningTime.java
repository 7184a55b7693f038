/*
 * Builds the signing-time attribute from the current clock. It is included when the context asks
 * for it or when the policy lists signing time among its mandatory signed attributes.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.util.Date;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AtributoSigningTime extends AtributoCMSAbstract {

	public AtributoSigningTime(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// The index is fixed at 0 and only the context is kept.
		super(context, null, null, null, 0);
		this.attributeId = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
		}
	
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {

		// Null is returned only when both checks fail; the policy list is compared by OID string.
		if (  context.isIncluirSigningTime()										  == false
			  && 
			  context.getPoliticaAssinatura().getAtributosAssinadosObrigatorios().contains
			                                                (PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId()) == false
			) return null;

		// The Date is taken at call time, so every call stamps a fresh time.
		DERSet asn1Value = new DERSet(new Time(new Date()));

		return new Attribute( this.attributeId, asn1Value);

		}

}
