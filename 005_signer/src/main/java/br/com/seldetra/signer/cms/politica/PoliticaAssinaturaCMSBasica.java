/*
 * Defines a fixed CMS signature policy of the basic profile. No policy bytes are decoded: parse
 * sets the standard, the profile and version zero, then fills the attribute lists with OIDs. The
 * chain subclasses extend these lists.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PoliticaAssinaturaCMSBasica extends PoliticaAssinatura {

	public PoliticaAssinaturaCMSBasica(byte[] politica) throws ExcecaoPoliticaAssinatura {
		super(politica);
	}

	@Override
	protected void parse(byte[] politica) throws ExcecaoPoliticaAssinatura {
		padrao = Padrao.CMS;
		perfil = Perfil.BASICA;
		versao = 0.0f;

		// Content type and message digest are the two signed attributes this profile requires; the
		// same pair goes into the general required list below.
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());

		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());

		// Signing time, file name and comment are accepted but not required.
		atributosOpcionais.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosOpcionais.add(AttributeOids.FILE_NAME.getId().intern());
		atributosOpcionais.add(AttributeOids.COMMENT.getId().intern());
	}
}
