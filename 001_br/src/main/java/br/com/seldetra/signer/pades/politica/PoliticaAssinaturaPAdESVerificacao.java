/*
 * Supplies a fixed default PAdES policy for verification instead of decoding one. parse ignores
 * its byte array and fills the inherited fields with four mandatory signed attributes, a wide
 * validity window, the required signature dictionary entries and four RSA suites. The constructor
 * then sets standard, profile ADRB and version 0.0 after the superclass constructor returns.
 */
package br.com.seldetra.signer.pades.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.FilterDictionaryEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.NameValueEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PoliticaAssinaturaPAdESVerificacao extends PoliticaAssinaturaPAdES{

	public PoliticaAssinaturaPAdESVerificacao(byte[] byteArrayDoPdfDaPolitica) throws ExcecaoPoliticaAssinatura {
		super(byteArrayDoPdfDaPolitica);
		// These assignments follow super(...), so they replace whatever the superclass constructor
		// left in padrao, perfil and versao.
		this.padrao = Padrao.PADES;
		this.perfil = Perfil.ADRB;
		this.versao = 0.0f;
		
	}
	
	@Override
	protected void parse(byte[] byteArray) throws ExcecaoPoliticaAssinatura{
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());
		
		// One Calendar is reused: set changes year, month and day but keeps the current time of
		// day, and month 0 is the first month. getTime is read before the second set, so emission
		// and start keep the earlier year.
		Calendar calendar = Calendar.getInstance();
		calendar.set(1900, 0, 1);
		this.dataEmissao = calendar.getTime();
		this.dataInicioValidade = calendar.getTime();
		calendar.set(2900, 0, 1);
		this.dataFimValidade = calendar.getTime();
		
		// Type must name Sig, while Filter and SubFilter take the PBAD constants; Contents and
		// ByteRange are listed with null values.
		atributosPDFObrigatorios = new FilterDictionaryEntry(ConstantesDicionario.PBAD_PADES, ConstantesDicionario.PBAD_PADES_PONTO);
		atributosPDFObrigatorios.addEntry(new NameValueEntry(COSName.TYPE.getName(), COSName.SIG.getName(), null));
		atributosPDFObrigatorios.addEntry(new NameValueEntry(COSName.FILTER.getName(), ConstantesDicionario.PBAD_PADES, null));
		atributosPDFObrigatorios.addEntry(new NameValueEntry(COSName.SUB_FILTER.getName(), ConstantesDicionario.PBAD_PADES_PONTO, null));
		atributosPDFObrigatorios.addEntry(new NameValueEntry(COSName.CONTENTS.getName(), null, null));
		atributosPDFObrigatorios.addEntry(new NameValueEntry(COSName.BYTERANGE.getName(), null, null));
		
		// Two hash algorithms times two key sizes, 2048 and 4096, give four suites, added to the
		// inherited list rather than replacing it.
		SuiteAssinatura algoritmoRestrito = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048));
		algoritmosRestritos .add(algoritmoRestrito);
		algoritmoRestrito = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096));
		algoritmosRestritos .add(algoritmoRestrito);
		algoritmoRestrito = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048));
		algoritmosRestritos .add(algoritmoRestrito);
		algoritmoRestrito = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096));
		algoritmosRestritos .add(algoritmoRestrito);
	}
	
}
