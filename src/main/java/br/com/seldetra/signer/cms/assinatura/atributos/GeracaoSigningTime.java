/*
 * Builds the signing-time attribute from the current system clock when it is requested.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.util.Date;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoSigningTime extends GeracaoAtributo {

	public GeracaoSigningTime(final ContextoAssinaturaCMS contextoCMS, final ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, final int posicao) {
		super(contextoCMS, null, null, null, 0);
		this.oid = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		PoliticaAssinatura politica = contextoCMS.getPoliticaAssinatura();
		// The time is added when the context asks for it, or when the policy lists the signingTime
		// OID (compared by its dotted string) among its mandatory signed attributes. Otherwise
		// null leaves it out.
		if (contextoCMS.isIncluirSigningTime()
				|| politica.getAtributosAssinadosObrigatorios().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())) {
			// The date is taken when this method runs, so it records when the attribute is built.
			final DERSet set = new DERSet(new Time(new Date()));
			return new Attribute(oid, set);
		}
		return null;
	}
}
