/*
 * Supplies the PKCS#9 signing-time attribute with the current time when the context asks for it or
 * the policy requires it among signed attributes, else returns null.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.util.Date;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoSigningTime extends GeracaoAtributo {

	public GeracaoSigningTime(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {

		// The position is fixed at 0; the time does not depend on the file.
		super(contextoCMS, null, null, null, 0);
		this.oid = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		// SigningTime
		if (this.contextoCMS.isIncluirSigningTime() || this.contextoCMS.getPoliticaAssinatura().getAtributosAssinadosObrigatorios()
				.contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())) {

			// Time encodes UTCTime for years 1950 to 2049 and GeneralizedTime otherwise; the clock
			// is read when this method runs.
			DERSet signingTime = new DERSet(new Time(new Date()));
			return new Attribute(this.oid, signingTime);
		}

		return null;
	}

}
