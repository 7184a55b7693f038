/*
 * Drives AssinadorCMSService through each CMS route with the signer and TSA from HubServicoTeste.
 * The routes are two-step PKCS#1, where the test signs the returned attribute bytes itself, KMS
 * over hashes and over a whole file, and PKCS#12 over hex hashes. Results are checked with
 * verificarCms against DOCUMENTO, or with null when the content is attached. Other tests call the
 * PDDE finalizer directly with a hand-built context and check the error keys for a bad profile, a
 * wrong KMS credential and an unknown uuid.
 */
package br.com.seldetra.hub.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.exception.KMSCompartimentoException;
import br.com.seldetra.hub.exception.PerfilAssinaturaInvalidoException;
import br.com.seldetra.hub.model.AssinaturaInicializada;
import br.com.seldetra.hub.model.AssinaturaPkcs1;
import br.com.seldetra.hub.request.AssinaturaHashKMSRequest;
import br.com.seldetra.hub.request.AssinaturaHashPkcs12Request;
import br.com.seldetra.hub.request.AssinaturaPkcs1AbstractRequest;
import br.com.seldetra.hub.request.FinalizarAssinaturaPkcs1Request;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1Request;
import br.com.seldetra.hub.response.AssinaturaHashResponse;
import br.com.seldetra.hub.response.FinalizarAssinaturaPkcs1Response;
import br.com.seldetra.hub.response.InicializarAssinaturaPkcs1Response;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/** Assinaturas CMS: PKCS#1 em dois passos (com carimbo do tempo), KMS (hashes e arquivo), PKCS#12, e os erros que o serviço verifica. */
public class AssinadorCMSServiceTest extends HubServicoTeste {

	/**
	 * Every detached signature here is verified against these bytes, so any hash sent must be
	 * taken over exactly them.
	 */
	private static final byte[] DOCUMENTO = "documento a ser assinado".getBytes(StandardCharsets.UTF_8);

	@Autowired
	private AssinadorCMSService servico;

	/**
	 * SHA-256 of DOCUMENTO in Base64, matching formatoDados Base64 and SHA256 in the requests; it
	 * is recomputed at each call, so equal inputs give equal strings.
	 */
	private static String hashBase64() throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DOCUMENTO));
	}

	/** Perfil CARIMBO: a finalização pede o carimbo do tempo às carimbadoras configuradas (pdde.*). */
	@Test
	public void pkcs1InicializarCifrarFinalizarComCarimbo() throws Exception {
		// Initialization answers each hash with a nonce and a Base64 messageDigest; the test signs
		// the decoded messageDigest bytes with cifrar, and the PDDE test below adds those same
		// bytes to the context as signed attributes.
		InicializarAssinaturaPkcs1Request inicializar = new InicializarAssinaturaPkcs1Request();
		preencher(inicializar);
		inicializar.setPerfil("CARIMBO");
		inicializar.setHashes(Arrays.asList(hashBase64()));
		InicializarAssinaturaPkcs1Response inicializada = servico.inicializarAssinatura(inicializar);
		assertEquals("CMS", inicializada.getPadrao());
		AssinaturaInicializada dado = inicializada.getAssinaturasInicializadas().get(0);
		assertEquals(hashBase64(), dado.getHash());

		FinalizarAssinaturaPkcs1Request finalizar = new FinalizarAssinaturaPkcs1Request();
		preencher(finalizar);
		finalizar.setPerfil("CARIMBO");
		AssinaturaPkcs1 cifrada = new AssinaturaPkcs1();
		// The nonce and messageDigest from initialization go back unchanged with the signed value,
		// and the response must echo the same nonce.
		cifrada.setNonce(dado.getNonce());
		cifrada.setMessageDigest(dado.getMessageDigest());
		cifrada.setCifrado(Base64.getEncoder().encodeToString(cifrar(Base64.getDecoder().decode(dado.getMessageDigest()))));
		finalizar.addAssinaturaPkcs1(cifrada);
		FinalizarAssinaturaPkcs1Response finalizada = servico.finalizarAssinatura(finalizar);

		assertEquals(dado.getNonce(), finalizada.getAssinaturasFinalizadas().get(0).getNonce());
		CMSSignedData cms = verificarCms(Base64.getDecoder().decode(finalizada.getAssinaturasFinalizadas().get(0).getAssinatura()), DOCUMENTO);
		SignerInformation assinante = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		// The CARIMBO profile puts the timestamp token in the unsigned attribute
		// id_aa_signatureTimeStampToken. The token is validated with the TSA certificate, and its
		// message imprint must equal SHA-256 of the signer's signature value, so the stamp covers
		// the signature rather than the document.
		Attribute carimbo = assinante.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		TimeStampToken token = new TimeStampToken(new CMSSignedData(carimbo.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(TSA.certificado));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(assinante.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
	}

	/** Entradas sem nonce: cada uma recebe a sua assinatura, não a da primeira. */
	@Test
	public void pkcs1FinalizarEntradasSemNonceCadaUmaComSuaAssinatura() throws Exception {
		// Two different documents and no nonce on either entry; verifying the second result
		// against "outro documento" fails if finalization reused the first signature for every
		// entry.
		byte[] outro = "outro documento".getBytes(StandardCharsets.UTF_8);
		InicializarAssinaturaPkcs1Request inicializar = new InicializarAssinaturaPkcs1Request();
		preencher(inicializar);
		inicializar.setHashes(Arrays.asList(hashBase64(), Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(outro))));
		InicializarAssinaturaPkcs1Response inicializada = servico.inicializarAssinatura(inicializar);

		FinalizarAssinaturaPkcs1Request finalizar = new FinalizarAssinaturaPkcs1Request();
		preencher(finalizar);
		for (AssinaturaInicializada dado : inicializada.getAssinaturasInicializadas()) {
			AssinaturaPkcs1 cifrada = new AssinaturaPkcs1();
			cifrada.setMessageDigest(dado.getMessageDigest());
			cifrada.setCifrado(Base64.getEncoder().encodeToString(cifrar(Base64.getDecoder().decode(dado.getMessageDigest()))));
			finalizar.addAssinaturaPkcs1(cifrada);
		}
		FinalizarAssinaturaPkcs1Response finalizada = servico.finalizarAssinatura(finalizar);

		verificarCms(Base64.getDecoder().decode(finalizada.getAssinaturasFinalizadas().get(0).getAssinatura()), DOCUMENTO);
		verificarCms(Base64.getDecoder().decode(finalizada.getAssinaturasFinalizadas().get(1).getAssinatura()), outro);
	}

	/** Lote menor que o número de threads (5 blocos, 8 threads): cada assinatura sai uma só vez. */
	@Test
	public void pddeLoteMenorQueNumeroDeThreadsDevolveCadaAssinaturaUmaVez() throws Exception {
		InicializarAssinaturaPkcs1Request inicializar = new InicializarAssinaturaPkcs1Request();
		preencher(inicializar);
		// Five equal hashes give five blocks with the same content but separate signatures; only
		// the count of five results shows that none was emitted twice or dropped.
		inicializar.setHashes(Arrays.asList(hashBase64(), hashBase64(), hashBase64(), hashBase64(), hashBase64()));
		InicializarAssinaturaPkcs1Response inicializada = servico.inicializarAssinatura(inicializar);

		// The context is rebuilt by hand, detached and SHA-256, with each attribute block and its
		// signed value added in the same order, because the PDDE service's finalizarAssinatura
		// takes the context and the list directly.
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(new X509Certificado(ASSINANTE.certificado.getEncoded()), Perfil.BASICA);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.setAttached(false);
		List<byte[]> cifrados = new ArrayList<byte[]>();
		for (AssinaturaInicializada dado : inicializada.getAssinaturasInicializadas()) {
			byte[] atributos = Base64.getDecoder().decode(dado.getMessageDigest());
			cifrados.add(cifrar(atributos));
			contexto.addAtributoAssinado(atributos);
			contexto.addBlocoDeAssinatura(cifrados.get(cifrados.size() - 1));
		}

		List<InputStream> assinaturas = servico.getPddeService().finalizarAssinatura(contexto, cifrados);

		assertEquals(5, assinaturas.size());
		for (InputStream assinatura : assinaturas) {
			verificarCms(ler(assinatura), DOCUMENTO);
		}
	}

	/**
	 * Base KMS hash request for one Base64 SHA-256 hash under BASICA; the credential test changes
	 * its uuid after the first call.
	 */
	private static AssinaturaHashKMSRequest requisicaoKms() throws Exception {
		AssinaturaHashKMSRequest requisicao = new AssinaturaHashKMSRequest();
		requisicao.setSignatario(CPF);
		requisicao.setPerfil("BASICA");
		requisicao.setFormatoDados("Base64");
		requisicao.setAlgoritmoHash("SHA256");
		requisicao.setHashes(Arrays.asList(hashBase64()));
		return requisicao;
	}

	@Test
	public void kmsAssinaHashes() throws Exception {
		// The arguments are signer, KMS credential, PIN, auth token and request; the reply must
		// carry the certificate's common name.
		AssinaturaHashResponse resposta = servico.assinarHashKMS(CPF, PkiTeste.SENHA, "PIN", AUTH_TOKEN, requisicaoKms());
		assertTrue(resposta.getCnSignatario().contains("Fulano de Tal"));
		verificarCms(Base64.getDecoder().decode(resposta.getAssinaturas().get(0)), DOCUMENTO);
	}

	@Test
	public void kmsAssinaArquivoAnexado() throws Exception {
		// Attached signing of the whole file: verification gets null content, and the embedded
		// content must equal DOCUMENTO byte for byte.
		byte[] cms = servico.assinarKMS(CPF, PkiTeste.SENHA, "TOKEN", AUTH_TOKEN, "basica", "SHA256", DOCUMENTO, "ASSINATURA", UUID_KMS);
		CMSSignedData assinatura = verificarCms(cms, null);
		assertArrayEquals(DOCUMENTO, (byte[]) assinatura.getSignedContent().getContent());
	}

	@Test
	public void pkcs12AssinaHashes() throws Exception {
		AssinaturaHashPkcs12Request requisicao = new AssinaturaHashPkcs12Request();
		requisicao.setSignatario(CPF);
		requisicao.setPerfil("BASICA");
		requisicao.setFormatoDados("Hexadecimal");
		requisicao.setAlgoritmoHash("SHA256");
		// The same hash re-encoded from Base64 to hexadecimal for formatoDados Hexadecimal;
		// signatures come back in hex too, hence Hex.decode.
		requisicao.setHashes(Arrays.asList(Hex.toHexString(Base64.getDecoder().decode(hashBase64()))));
		AssinaturaHashResponse resposta = servico.assinarHashPkcs12(requisicao, SENHA_BASE64);
		verificarCms(Hex.decode(resposta.getAssinaturas().get(0)), DOCUMENTO);
	}

	@Test
	public void perfilDesconhecidoRecusado() throws Exception {
		InicializarAssinaturaPkcs1Request inicializar = new InicializarAssinaturaPkcs1Request();
		preencher(inicializar);
		// An unrecognized profile must fail at initialization with
		// PerfilAssinaturaInvalidoException and the excecao.hub.assinatura.perfil key.
		inicializar.setPerfil("XPTO");
		inicializar.setHashes(Arrays.asList(hashBase64()));
		try {
			servico.inicializarAssinatura(inicializar);
			fail();
		} catch (PerfilAssinaturaInvalidoException e) {
			assertEquals("excecao.hub.assinatura.perfil", e.getChave());
		}
	}

	@Test
	public void kmsRecusaCredencialErradaEUuidDesconhecido() throws Exception {
		AssinaturaHashKMSRequest requisicao = requisicaoKms();
		try {
			// A wrong credential fails first with 400 and excecao.hub.kms.credencial.invalida; the
			// valid credential is then paired with an unknown uuid, which must raise
			// KMSCompartimentoException instead.
			servico.assinarHashKMS(CPF, "credencial-errada", "PIN", AUTH_TOKEN, requisicao);
			fail();
		} catch (HubException e) {
			assertEquals("excecao.hub.kms.credencial.invalida", e.getChave());
			assertEquals(HttpStatus.BAD_REQUEST, e.getStatusCode());
		}
		requisicao.setUuid("uuid-inexistente");
		try {
			servico.assinarHashKMS(CPF, PkiTeste.SENHA, "PIN", AUTH_TOKEN, requisicao);
			fail();
		} catch (KMSCompartimentoException e) {
			assertEquals("excecao.hub.kms.uuid.invalido", e.getChave());
		}
	}

	/**
	 * Fields shared by every PKCS#1 request: CMS standard, BASICA profile, the signer's
	 * certificate in Base64, Base64 input, nonce 1 and SHA256; tests override the profile after
	 * calling it.
	 */
	private static void preencher(AssinaturaPkcs1AbstractRequest requisicao) throws Exception {
		requisicao.setPadrao("CMS");
		requisicao.setPerfil("BASICA");
		requisicao.setCertificado(certificadoBase64());
		requisicao.setFormatoDadosEntrada("Base64");
		requisicao.setNonce("1");
		requisicao.setAlgoritmoDeHash("SHA256");
	}
}
