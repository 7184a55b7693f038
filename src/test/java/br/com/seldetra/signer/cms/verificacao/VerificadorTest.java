/*
 * Verifies CMS signatures with Verificador and checks the overall status and the error keys of the
 * first signature. Two CADEIA signatures of DOCUMENTO, one attached and one detached, are built
 * once. Each test wraps its inputs with arquivo and calls the attached, detached or hash entry
 * point. Other inputs come from byte-level tampering (changed content text, one bit inside the
 * signature value, a malformed certValues) or are built directly with Bouncy Castle (ECDSA, signer
 * identified by key id), so verification is also tested on signatures the library's own signer
 * does not produce.
 */
package br.com.seldetra.signer.cms.verificacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.AmbienteCms;
import br.com.seldetra.signer.cms.assinatura.Assinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Verificação de assinaturas CMS com {@link Verificador}: íntegra, conteúdo alterado, assinatura alterada. */
public class VerificadorTest {

	private static AmbienteCms amb;
	private static byte[] attached;
	private static byte[] detached;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbienteCms();
		attached = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, Perfil.CADEIA, true)).get(0));
		detached = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, Perfil.CADEIA, false)).get(0));
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	/**
	 * The handler is written in full and closed before it is returned, so the verifier reads
	 * complete contents.
	 */
	private static FileHandlerOutputStream arquivo(byte[] dados) throws Exception {
		FileHandlerOutputStream f = new FileHandlerOutputStream("teste");
		f.write(dados);
		f.close();
		return f;
	}

	@Test
	public void assinaturaIntegraEValida() throws Exception {
		StatusVerificacao att = new Verificador().verificarAssinatura(arquivo(attached));
		assertEquals(StatusVerificacaoEnum.VALIDO, att.getStatusGeral());
		// The first signer reported must be the environment's certificate.
		assertEquals(amb.certificado, att.getAssinantes().get(0));
		StatusVerificacao det = new Verificador().verificarAssinaturaDetached(arquivo(detached), arquivo(AmbienteCms.DOCUMENTO));
		assertEquals(StatusVerificacaoEnum.VALIDO, det.getStatusGeral());
		// The hash entry point gets a list with one SHA-256 digest per signed content instead of
		// the content itself.
		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(AmbienteCms.DOCUMENTO);
		StatusVerificacao porHash = new Verificador().verificarAssinaturaHash(arquivo(detached), Collections.singletonList(hash));
		assertEquals(StatusVerificacaoEnum.VALIDO, porHash.getStatusGeral());
	}

	@Test
	public void detachedComOriginalEmArquivoEValida() throws Exception {
		// acima do limiar de FileHandlerOutputStream, o conteudo vai para arquivo
		byte[] grande = new byte[FileHandlerOutputStream.LIMIAR_PADRAO + 1];
		// Built by hand so the content can be the large zeroed array; the SHA-256 hash is set
		// explicitly.
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(amb.certificado, Perfil.CADEIA);
		contexto.setAttached(false);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addConteudo(new ByteArrayInputStream(grande));
		byte[] assinatura = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(contexto).get(0));
		// The original also passes through arquivo, so its size above the threshold takes the
		// file-backed path during verification.
		StatusVerificacao s = new Verificador().verificarAssinaturaDetached(arquivo(assinatura), arquivo(grande));
		assertEquals(StatusVerificacaoEnum.VALIDO, s.getStatusGeral());
	}

	@Test
	public void conteudoAlteradoEInvalido() throws Exception {
		// Other content checked against the detached signature must give the not-integral status.
		StatusVerificacao det = new Verificador().verificarAssinaturaDetached(arquivo(detached), arquivo("outro conteudo\n".getBytes()));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, det.getStatusGeral());
		// ISO-8859-1 maps each byte to one char and back, so the same-length replace changes only
		// the matching content bytes and leaves the DER structure intact.
		byte[] alterado = new String(attached, "ISO-8859-1").replace("conteudo de teste", "conteudo de TESTE").getBytes("ISO-8859-1");
		StatusVerificacao att = new Verificador().verificarAssinatura(arquivo(alterado));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, att.getStatusGeral());
		// The specific content-altered key must be among the first signature's errors.
		assertTrue(att.getStatusAssinaturas().get(0).getRetornoErros().getListaDeChaves().contains("erro.assinatura.invalida.nao.integra.conteudo.alterado"));
	}

	@Test
	public void assinaturaAlteradaEInvalida() throws Exception {
		byte[] valor = ((SignerInformation) new CMSSignedData(attached).getSignerInfos().getSigners().iterator().next()).getSignature();
		String hex = Hex.toHexString(attached);
		// Halving the hex index gives a byte offset, because each byte is two hex digits, and
		// adding 10 lands inside the signature value; a match at hex position 2000 gives byte
		// 1010.
		int pos = hex.indexOf(Hex.toHexString(valor)) / 2 + 10;
		byte[] alterado = attached.clone();
		// Flipping the lowest bit keeps length and structure but breaks the signature itself, so
		// the expected key is the general not-integral one, not content altered.
		alterado[pos] ^= 1;
		StatusVerificacao s = new Verificador().verificarAssinatura(arquivo(alterado));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, s.getStatusGeral());
		assertTrue(s.getStatusAssinaturas().get(0).getRetornoErros().getListaDeChaves().contains("erro.assinatura.invalida.nao.integra"));
	}

	/**
	 * Um certValues (nao assinado) que traz o certificado num OCTET STRING, e nao numa SEQUENCE OF Certificate,
	 * verificado com a cadeia: a coleta dos certificados falha e a assinatura sai invalida, com o erro registrado.
	 */
	@Test
	public void certValuesMalformadoComVerificacaoDaCadeia() throws Exception {
		CMSSignedData cms = new CMSSignedData(attached);
		// All unsigned attributes are replaced by a single certValues whose value is an OCTET
		// STRING holding the certificate encoding.
		SignerInformation assinante = SignerInformation.replaceUnsignedAttributes((SignerInformation) cms.getSignerInfos().getSigners().iterator().next(),
				new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSet(new DEROctetString(amb.signatario.certificado.getEncoded())))));
		cms = CMSSignedData.replaceSigners(cms, new SignerInformationStore(Collections.singletonList(assinante)));
		// The signature value is untouched, yet the status must be INVALIDO with the structure
		// key; the error list is the assertion message.
		StatusAssinaturaAbstract assinatura = (StatusAssinaturaAbstract) new Verificador().verificarAssinatura(arquivo(cms.getEncoded())).getStatusAssinaturas().get(0);
		assertEquals(StatusVerificacaoEnum.INVALIDO, assinatura.getStatusVerificacao());
		assertTrue(String.valueOf(assinatura.getListaErros()), assinatura.getRetornoErros().getListaDeChaves().contains("erro.assinatura.invalida.estrutura"));
	}

	/** Uma assinatura detached ECDSA (chave EC emitida pela AC de teste), verificada pelo hash do documento. */
	@Test
	public void ecdsaVerificadaPorHash() throws Exception {
		PkiTeste.Entidade ec = amb.pki.emitirEC("Fulano EC");
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		// Signed through the BC provider with SHA256withECDSA, and the EC entity's chain is added
		// as certificates.
		cms.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withECDSA", ec.getChavePrivada(), ec.certificado));
		cms.addCertificates(new JcaCertStore(Arrays.asList(ec.cadeia)));
		// Passing false to generate leaves the content out, making the signature detached.
		byte[] assinatura = cms.generate(new CMSProcessableByteArray(AmbienteCms.DOCUMENTO), false).getEncoded();

		StatusVerificacao comDocumento = new Verificador().verificarAssinaturaDetached(arquivo(assinatura), arquivo(AmbienteCms.DOCUMENTO));
		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(AmbienteCms.DOCUMENTO);
		StatusVerificacao porHash = new Verificador().verificarAssinaturaHash(arquivo(assinatura), Collections.singletonList(hash));
		// o certificado de teste não tem LCR nem os dados ICP-Brasil: os mesmos erros de cadeia nas duas, e nenhum outro
		assertEquals(erros(comDocumento), erros(porHash));
		byte[] outro = java.security.MessageDigest.getInstance("SHA-256").digest("outro conteudo\n".getBytes());
		// A digest of other content through the hash entry point must produce the content-altered
		// key.
		StatusVerificacao alterado = new Verificador().verificarAssinaturaHash(arquivo(assinatura), Collections.singletonList(outro));
		assertTrue(erros(alterado).contains("erro.assinatura.invalida.nao.integra.conteudo.alterado"));
	}

	/** Um signatario identificado pelo identificador de chave (SignerInfo versao 3) tem o certificado achado. */
	@Test
	public void signatarioPorIdentificadorDeChave() throws Exception {
		// Reads the subject key identifier bytes from the signer certificate's extension.
		byte[] chave = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(
				amb.signatario.certificado).getExtension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier).getParsedValue()).getKeyIdentifier();
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		// Building with the key identifier makes the SignerInfo name the signer by key id instead
		// of issuer and serial.
		cms.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(amb.signatario.getChavePrivada()), chave));
		// The signer, AC and root certificates are included so the verifier can match the key id
		// and build the chain.
		cms.addCertificates(new JcaCertStore(Arrays.asList(amb.signatario.certificado, amb.pki.ac.certificado, amb.pki.raiz.certificado)));
		StatusVerificacao s = new Verificador().verificarAssinatura(arquivo(cms.generate(new CMSProcessableByteArray(AmbienteCms.DOCUMENTO), true).getEncoded()));
		// The error list is the assertion message, so a failure shows why no certificate was
		// matched.
		assertEquals(String.valueOf(erros(s)), amb.certificado, ((StatusAssinaturaAbstract) s.getStatusAssinaturas().get(0)).getCertificadoSignatario());
	}

	/**
	 * Error keys of the first signature; the status is cast to StatusAssinaturaAbstract to reach
	 * them.
	 */
	private static java.util.List<String> erros(StatusVerificacao status) {
		return ((StatusAssinaturaAbstract) status.getStatusAssinaturas().get(0)).getRetornoErros().getListaDeChaves();
	}
}
