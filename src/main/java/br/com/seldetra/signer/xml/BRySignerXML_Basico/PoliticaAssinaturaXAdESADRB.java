/*
 * Builds an XAdES policy of profile ADRB entirely in code. parse sets the standard, the profile
 * and version zero, adds four required attribute names, sets a fixed emission and validity window,
 * and fills the restricted-algorithm list. The byte array passed to parse is never read.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.xades.politica.PoliticaAssinaturaXAdES;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.Calendar;

public final class PoliticaAssinaturaXAdESADRB extends PoliticaAssinaturaXAdES {

	public PoliticaAssinaturaXAdESADRB() throws ExcecaoPoliticaAssinatura {
		super(null);
	}

	@Override
	public final void parse(byte[] pArquivo) throws ExcecaoPoliticaAssinatura {

		this.padrao = Padrao.XADES;
		this.perfil = Perfil.ADRB;
		this.versao = 0.0f;

		atributosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		atributosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());
		atributosObrigatorios.add(SignatureQNames.SIGNING_CERTIFICATE.getLocalPart());
		atributosObrigatorios.add(SignatureQNames.SIGNATURE_POLICY_IDENTIFIER.getLocalPart());
		
		final Calendar data = Calendar.getInstance();
		// Calendar months are zero-based, so 0 is January. The time-of-day fields keep the current
		// clock, and emission and validity start both take this same instant.
		data.set(1900, 0, 1);
		dataEmissao = data.getTime();
		dataInicioValidade = data.getTime();
		data.set(2900, 0, 1);
		dataFimValidade = data.getTime();

		// Four suites in all: SHA-256 and SHA-512 with RSA, each paired with key sizes 2048 and
		// 4096.
		algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION,
				BigInteger.valueOf(2048)));
		algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION,
				BigInteger.valueOf(4096)));
		algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION,
				BigInteger.valueOf(2048)));
		algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION,
				BigInteger.valueOf(4096)));

	}

}
