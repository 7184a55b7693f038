/*
 * Supplies a fixed verification policy for the PDF standard with the ADRB profile, without
 * decoding any policy bytes. Its parse override ignores its argument and fills the inherited rule
 * fields with hardcoded values: mandatory signed attributes, a validity window spanning a far past
 * to a far future instant, mandatory signature-dictionary entries and allowed RSA suites. After
 * the superclass constructor returns, the constructor sets padrao, perfil and versao.
 */
package br.com.seldetra.signer.pades.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedPdfSigDicEntries;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Implementação que contém as regras de assinatura de 
 * uma assinatura AD-RB PAdES.
 */
public class PoliticaAssinaturaPAdESVerificacao extends PoliticaAssinaturaPAdES {

	/**
	 * Construtor.
	 * 
	 * @param bytesPolitica
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaPAdESVerificacao(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		super(bytesPolitica);
		// These run after the superclass constructor, so they override any padrao, perfil or
		// versao assigned during it.
		padrao = Padrao.PADES;
		perfil = Perfil.ADRB;
		versao = 0.0f;
	}

	@Override
	public void parse(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		//Atributos assinados obrigatórios
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());
		
		//Regras temporais
		Calendar dataCorrente = Calendar.getInstance();
		
		// Calendar.set changes only year, month and day and keeps the current time of day. The
		// same instance is reused, and getTime snapshots it before the second set, so emission and
		// start share the early instant.
		dataCorrente.set(1900, Calendar.JANUARY, 1);
		this.dataEmissao = dataCorrente.getTime(); 
		
		
		this.dataInicioValidade = dataCorrente.getTime();
		
		dataCorrente.set(2900, Calendar.JANUARY, 1);
		// The end lies far in the future, so validity checks accept any realistic signing time.
		this.dataFimValidade = dataCorrente.getTime();
		
		// Type, Filter and SubFilter are given expected values. Contents and ByteRange are added
		// with null values.
		this.atributosPDFObrigatorios = new 
				BrExtMandatedPdfSigDicEntries(AttributeIds.FILTRO_ASSINATURA, AttributeIds.SUB_FILTRO_ASSINATURA);
		this.atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.TYPE.getName(), COSName.SIG.getName(), null));
		this.atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.FILTER.getName(), AttributeIds.FILTRO_ASSINATURA, null));
		this.atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.SUB_FILTER.getName(), AttributeIds.SUB_FILTRO_ASSINATURA, null));
		this.atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.CONTENTS.getName(), null, null));
		this.atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.BYTERANGE.getName(), null, null));
		
		// Algoritmos Restritos
		SuiteAssinatura restricaoAlg = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048L));
		// Each hash algorithm is listed once per key size. These entries are appended, not
		// replaced, so anything already in the inherited list remains.
		algoritmosRestritos.add(restricaoAlg);
		restricaoAlg = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096L));
		algoritmosRestritos.add(restricaoAlg);
		restricaoAlg = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048L));
		algoritmosRestritos.add(restricaoAlg);
		restricaoAlg = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096L));
		algoritmosRestritos.add(restricaoAlg);
		
	}

}
