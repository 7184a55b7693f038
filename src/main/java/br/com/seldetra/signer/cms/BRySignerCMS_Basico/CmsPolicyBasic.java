/*
 * Sets the basic CMS profile's standard, profile and version, then fills its attribute lists:
 * content type and message digest are required and signed, and signing time plus two more
 * attributes are optional. The chain subclasses call this parse first, then replace the profile
 * and add unsigned requirements.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Basic CMS profile. The chain, CRL and timestamp profiles extend it.
 */
public class CmsPolicyBasic extends PoliticaAssinatura {

	public CmsPolicyBasic(byte[] policy) throws ExcecaoPoliticaAssinatura {
		super(policy);
	}

	@Override
	protected void parse(byte[] policyBytes) throws ExcecaoPoliticaAssinatura {

		this.padrao = Padrao.CMS;
		this.perfil = Perfil.BASICA;
		this.versao = 0;

		// The same two identifiers also go into the general required list below, so keep both
		// lists in step.
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());

		this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());

		// Optional here, whereas the CAdES B profile requires signing time.
		this.atributosOpcionais.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		this.atributosOpcionais.add(CadesOids.nomeArquivoOid.getId().intern());
		this.atributosOpcionais.add(CadesOids.comentarioOid.getId().intern());

		return;
	}
}
