/*
 * Fixed CMS policy for the basic profile: parse ignores its byte argument and fills the inherited
 * fields with the CMS standard, the BASICA profile, version zero and the attribute OIDs, which
 * subclasses extend by calling it first and then overwriting the profile.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Política de assinatura CMS com perfil básico.
 */
public class PoliticaAssinaturaCMSBasica extends PoliticaAssinatura {

	public PoliticaAssinaturaCMSBasica(byte [] politicaBytes) throws ExcecaoPoliticaAssinatura {
		super(politicaBytes);
	}

	protected void parse(byte [] politicaBytes) throws br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura {
		padrao = Padrao.CMS;
		perfil = Perfil.BASICA;
		versao = 0F;
		
		// Content type and message digest are required both among signed attributes and overall;
		// OID strings are interned so equal values share one instance.
		atributosAssinadosObrigatorios.add( PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosAssinadosObrigatorios.add( PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosOpcionais.add( PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosOpcionais.add( CadesOids.nomeArquivoOid.getId().intern());
		atributosOpcionais.add( CadesOids.comentarioOid.getId().intern());
	}
}
