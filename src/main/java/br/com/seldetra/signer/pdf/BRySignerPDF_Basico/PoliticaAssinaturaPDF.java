package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Basic PDF policy: standard PDF, profile BASICA, version 0.0. Everything is fixed in parse, which
 * never reads its argument, so a null container is accepted.
 */
public class PoliticaAssinaturaPDF extends PoliticaAssinatura {

	/*
	 * Coleção dos atributos que deverão estar presentes na assinatura referente
	 * ao filtro de assinatura (/Filter), ao estilo da assinatura (/SubFilter),
	 * etc
	 * 
	 * Estes atributos serão obrigatórios nas assinaturas feitas com esta
	 * política.
	 */
	public FilterDictionaryEntry atributosPDFObrigatorios;

	/*
	 * Coleção dos atributos obrigatórios na inserção de informações de validação (estilo DSS) de certificados:
	 * 
	 * Estes atributos serão obrigatórios nas assinaturas feitas com esta
	 * política
	 */
	public AtributosDss atributosDSSObrigatoriosAssinatura;

	/**
	 * Coleção dos atributos obrigatórios para geração de carimbos do tempo.
	 * 
	 * Estes atributos serão obrigatórios nas assinaturas feitas com esta
	 * política.
	 */
	public FilterDictionary atributosCarimboObrigatoriosAssinatura;

	/**
	 * Coleção dos atributos obrigatórios na inserção de informações de validação (estilo DSS) de certificados:
	 * 
	 * Estes atributos serão obrigatórios na verificação feita com esta
	 * política.
	 */
	public AtributosDss atributosDSSObrigatoriosVerificacao;

	/**
	 * Coleção dos atributos obrigatórios para geração de carimbos do tempo.
	 * 
	 * Estes atributos serão obrigatórios na verificação feita com esta
	 * política.
	 */
	public FilterDictionary atributosCarimboObrigatoriosVerificacao;

	/**
	 * Construtor. Recebe um contêiner de bytes da política.
	 * 
	 * @param containerInterno Contêiner binário da política.
	 * 
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaPDF(byte[] containerInterno) throws ExcecaoPoliticaAssinatura {
        super(containerInterno);
    }

	/**
	 * Replaces the parsed content with constants. The two timestamp attribute fields are never set
	 * here and remain null.
	 */
	@Override
	protected void parse(byte[] containerInterno) throws ExcecaoPoliticaAssinatura {
    	// Padrão dessa política.
    	this.padrao = Padrao.PDF;

    	// Identificador dessa política.
    	this.perfil = Perfil.BASICA;

    	// Versão dessa política.
    	this.versao = 0.0f;

    	// Atributos CMS obrigatórios na assinatura.
    	atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
    	// contentType and messageDigest are required both when signing and when verifying. The OID
    	// strings are interned, so they are the same instances as other interned copies.
    	atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());

    	// Atributos CMS obrigatórios na verificação.
    	atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
    	atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());

        // Atributos de assinatura PDF obrigatórios na assinatura.
    	atributosPDFObrigatorios = new FilterDictionaryEntry(COSName.ADOBE_PPKLITE.getName(), COSName.ADBE_PKCS7_DETACHED.getName());
    	atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.TYPE.getName()     , COSName.SIG.getName()               , null));
    	atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.FILTER.getName()   , COSName.ADOBE_PPKLITE.getName()      , null));
    	atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.SUB_FILTER.getName(), COSName.ADBE_PKCS7_DETACHED.getName(), null));
    	// Contents and ByteRange are listed with no fixed value.
    	atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.CONTENTS.getName()  , null                                , null));
    	atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.BYTERANGE.getName() , null                                , null));

    	// Preenchimento do DSS.
    	AtributosDss atributoDssVri = new AtributosDss(IdentificadoresAtributosPdf.CERTS, IdentificadoresAtributosPdf.CRLS);
    	atributoDssVri.addEntry(new AtributoPDF(COSName.TYPE.getName(), IdentificadoresAtributosPdf.DSS            , null));
    	atributoDssVri.addEntry(new AtributoPDF(IdentificadoresAtributosPdf.CERTS           , null                                                         , null));
    	atributoDssVri.addEntry(new AtributoPDF(IdentificadoresAtributosPdf.VALIDATION_VALUES, null                                                         , VerificacaoEstadoRevogacao.eitherCheck));

    	// Atributos VRI obrigatórios nas assinaturas.
    	AttributeSet vri = new AttributeSet(IdentificadoresAtributosPdf.CERT);
    	vri.addEntry(new AtributoPDF(COSName.TYPE.getName(), IdentificadoresAtributosPdf.VRI        , null                        ));
    	vri.addEntry(new AtributoPDF(IdentificadoresAtributosPdf.CERT           , null                        , null                        ));
    	vri.addEntry(new AtributoPDF(IdentificadoresAtributosPdf.VALIDATION_VALUES, null                        , VerificacaoEstadoRevogacao.eitherCheck));

    	// The VRI requirements hang off the DSS object.
    	atributoDssVri.vri = vri;

    	// Atributos DSS obrigatórios nas assinaturas.
    	this.atributosDSSObrigatoriosAssinatura = atributoDssVri;

    	// Atributos DSS obrigatórios nas verificações.
    	this.atributosDSSObrigatoriosVerificacao = atributoDssVri;

    	// Carga de algoritmos restritos.
    	SuiteAssinatura suiteSha1Rsa1024 = new SuiteAssinatura(AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION, BigInteger.valueOf(1024L));
    	algoritmosRestritos.add(suiteSha1Rsa1024);

    	SuiteAssinatura suiteSha1Rsa2048 = new SuiteAssinatura(AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048L));
    	algoritmosRestritos.add(suiteSha1Rsa2048);

    	SuiteAssinatura suiteSha256Rsa1024 = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(1024L));
    	algoritmosRestritos.add(suiteSha256Rsa1024);

    	SuiteAssinatura suiteSha256Rsa2048 = new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048L));
    	algoritmosRestritos.add(suiteSha256Rsa2048);

    	SuiteAssinatura suiteSha512Rsa1024 = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(1024L));
    	algoritmosRestritos.add(suiteSha512Rsa1024);

    	SuiteAssinatura suiteSha512Rsa2048 = new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048L));
    	algoritmosRestritos.add(suiteSha512Rsa2048);
	}

	/**
	 * Retorna os atributos de assinatura PDF obrigatórios.
	 */
	public FilterDictionaryEntry getAtributosPDFObrigatorios() {
		return this.atributosPDFObrigatorios;
	}

	/**
	 * Retorna os atributos DSS obrigatórios para assinaturas.
	 */
	public AtributosDss getAtributosDSSObrigatoriosAssinatura() {
		return this.atributosDSSObrigatoriosAssinatura;
	}

	/**
	 * Retorna os atributos para carimbos obrigatórios para assinaturas.
	 */
	public FilterDictionary getAtributosCarimboObrigatoriosAssinatura() {
		// Null for this policy, which is why AssinadorPDF skips timestamping under BASICA.
		return this.atributosCarimboObrigatoriosAssinatura;
	}

	/**
	 * Retorna os atributos DSS obrigatórios para verificações.
	 */
	public AtributosDss getAtributosDSSObrigatoriosVerificacao() {
		return this.atributosDSSObrigatoriosVerificacao;
	}

	/**
	 * Retorna os atributos para carimbos obrigatórios para verificações.
	 */
	public FilterDictionary getAtributosCarimboObrigatoriosVerificacao() {
		return this.atributosCarimboObrigatoriosVerificacao;
	}
}
