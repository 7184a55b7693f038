/*
 * Holds the fixed rules of the basic PDF signature policy. parse ignores the supplied bytes and
 * fills the inherited sets and this class's own fields with hard-coded requirements. It makes
 * content type and message digest required attributes and lists the entries a signature dictionary
 * must carry. It also builds one DSS description with a nested VRI dictionary and registers six
 * digest and key-size suites. The getters expose these objects, and the profile subclasses in this
 * package call super.parse first and then add to the inherited sets.
 */
package br.com.seldetra.signer.pdf.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedDocTSEntries;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedPdfSigDicEntries;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pades.politica.asn1.VRIDictionary;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe responsável por representar a politica de assinatura PDF-BASICA.
 */
public class PoliticaAssinaturaPDFBasica extends PoliticaAssinatura {

	private static final long serialVersionUID = -201207267261566673L;

	/** Atributos obrigatórios do PDF. */
	protected BrExtMandatedPdfSigDicEntries atributosPDFObrigatorios;

	/** Atributos a serem inseridos pelo cliente no DSS */
	protected BrExtDSS atributosDSSObrigatoriosAssinatura;

	/** Atributos que são inseridos pelo cliente no carimbo do TST */
	protected BrExtMandatedDocTSEntries atributosCarimboObrigatoriosAssinatura;

	/** Atributos obrigatórios a serem inseridos pelo cliente no DSS. */
	protected BrExtDSS atributosDSSObrigatoriosVerificacao;

	/** Atributos que são inseridos pelo cliente no carimbo do TST */
	protected BrExtMandatedDocTSEntries atributosCarimboObrigatoriosVerificacao;
	
	/**
	 * Cria uma nova instancia com base nos bytes passados.
	 * 
	 * @param bytes Bytes do arquivo da política de assinatura PDF.
	 * 
	 * @throws ExcecaoPoliticaAssinatura 
	 */
	public PoliticaAssinaturaPDFBasica(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		// The bytes go to the superclass. The parse override below never reads them, which is why
		// the subclasses can pass null.
		super(bytes);
	}
	
	@Override
	protected void parse(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		// The policy identity is fixed here rather than read from the bytes. Subclasses overwrite
		// perfil after calling this method, so the last assignment decides the profile.
		padrao = Padrao.PDF;
		perfil = Perfil.BASICA;
		versao = 0;
		
		// The content type and message digest OIDs become required signed attributes, and the same
		// two are added to atributosObrigatorios below.
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		
		// Signature dictionary requirements: Type, Filter and SubFilter have fixed values, while
		// Contents and ByteRange are listed with no value given.
		atributosPDFObrigatorios = new BrExtMandatedPdfSigDicEntries(COSName.ADOBE_PPKLITE.getName(), COSName.ADBE_PKCS7_DETACHED.getName());
		atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.TYPE.getName(),COSName.SIG.getName(),null));
		atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.FILTER.getName(), COSName.ADOBE_PPKLITE.getName(),null));
		atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.SUB_FILTER.getName(),COSName.ADBE_PKCS7_DETACHED.getName(),null));
		atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.CONTENTS.getName(), null, null));
		atributosPDFObrigatorios.addEntry(new PdfEntry(COSName.BYTERANGE.getName(),null,null));
		
		// DSS Assinatura //
		BrExtDSS dss = new BrExtDSS(AttributeIds.DSS_CERTS, AttributeIds.DSS_CRLS);
		// The DSS requires a Type of DSS_TYPE and a certificate entry with no value, and marks
		// validation values with the eitherCheck revocation mode.
		dss.addEntry(new PdfEntry(COSName.TYPE.getName(), AttributeIds.DSS_TYPE, null));
		dss.addEntry(new PdfEntry(AttributeIds.DSS_CERTS, null, null));
		dss.addEntry(new PdfEntry(AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));

		// VRI Dicionário //
		VRIDictionary vri = new VRIDictionary(AttributeIds.VRI_CERT);
		// The VRI entries mirror the DSS ones. The VRI is attached to dss, so it is reached only
		// through that object.
		vri.addEntry(new PdfEntry(COSName.TYPE.getName(), AttributeIds.VRI_TYPE, null));
		vri.addEntry(new PdfEntry(AttributeIds.VRI_CERT, null, null));
		vri.addEntry(new PdfEntry(AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
		dss.vriDictionary = vri;

		// One instance serves both signing and verification, so a change made through either
		// getter shows up in the other. The two timestamp entry fields are not set by this method
		// and stay null here.
		atributosDSSObrigatoriosAssinatura = dss;
		atributosDSSObrigatoriosVerificacao = dss;
		
		// This block adds six suites: SHA-1, SHA-256 and SHA-512 with RSA, each at key sizes 1024
		// and 2048. The suite variable is reused, but each add receives a new object.
		SuiteAssinatura suite = new SuiteAssinatura(AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION, BigInteger.valueOf(1024));
		algoritmosRestritos.add(suite);
		
		suite = new SuiteAssinatura(AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048));
		algoritmosRestritos.add(suite);
		
		suite = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(1024));
		algoritmosRestritos.add(suite);
		
		suite = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048));
		algoritmosRestritos.add(suite);
		
		suite = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(1024));
		algoritmosRestritos.add(suite);
		
		suite = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048));
		algoritmosRestritos.add(suite);
	}


	/**
	 * <b>Descrição: </b>Metodo auxiliar responsavel por retornar os atributos PDF obrigatórios.
	 * 
	 * @return Atributos PDF obrigatórios.
	 */
	public BrExtMandatedPdfSigDicEntries getAtributosPDFObrigatorios() {
		// This getter and the ones below return the stored objects themselves, so callers share
		// state with the policy.
		return atributosPDFObrigatorios;
	}

	public BrExtDSS getAtributosDSSObrigatoriosAssinatura() {
		return atributosDSSObrigatoriosAssinatura;
	}

	public BrExtMandatedDocTSEntries getAtributosCarimboObrigatoriosAssinatura() {
		return atributosCarimboObrigatoriosAssinatura;
	}

	public BrExtDSS getAtributosDSSObrigatoriosVerificacao() {
		return atributosDSSObrigatoriosVerificacao;
	}

	public BrExtMandatedDocTSEntries getAtributosCarimboObrigatoriosVerificacao() {
		return atributosCarimboObrigatoriosVerificacao;
	}

}
