/*
 * Exercises timestamp verification against one stamp that is obtained once, before any test, from
 * a local stub TSA over HTTP. The stamp, its request and the TSA entity sit in static fields that
 * every test reads, so no test may change them. The chain verifier handed to VerificadorCarimbo is
 * built per test, either trusting the TSA's root or with no trust at all. The tests cover a valid
 * full check, an untrusted chain, a stamp without the TSA certificate, re-encoding, altered
 * content, a tampered TSTInfo and a request whose policy differs.
 */
package br.com.seldetra.x509.verificador.carimbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.protocolos.CarimbadorHTTP;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.ServidorCarimbo;

public class VerificadorCarimboTest {

	/**
	 * Both the stamp request and every hash compared against the stamp derive from these bytes, so
	 * the SHA-256 digests in the tests match the stamp's message imprint.
	 */
	private static final byte[] DOCUMENTO = "documento carimbado".getBytes();
	private static PkiTeste.Entidade entidadeTsa;
	private static Carimbo carimbo;
	private static Requisicao requisicao;

	@BeforeClass
	public static void carimbar() throws Exception {
		// The TSA's private key and certificate chain come from a test PKI, so they exist only for
		// this run.
		entidadeTsa = new PkiTeste().emitirTSA("TSA Verificada");
		ServidorCarimbo tsa = new ServidorCarimbo(entidadeTsa.getChavePrivada(), entidadeTsa.cadeia, null);
		try {
			CarimbadorHTTP carimbador = new CarimbadorHTTP();
			// Port 0 lets the system pick a free port; iniciarHttp's result is the port that is
			// actually bound, and it is placed between the loopback host and the "/tsa" path.
			carimbador.setServidor("127.0.0.1:" + tsa.iniciarHttp("127.0.0.1", 0) + "/tsa");
			ContextoRequisicao contexto = new ContextoRequisicao(FormatoDados.DOCUMENTO);
			// SHA-256 here must match the digest that the tests compute with MessageDigest, or the
			// full check would compare different imprints.
			contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
			contexto.addConteudo(new ByteArrayInputStream(DOCUMENTO));
			// The request is kept as well, so that
			// carimboConfereComARequisicaoMasNaoComOutraPolitica can match the stamp against
			// exactly what was sent.
			carimbo = carimbador.carimbar(contexto, false).get(0).getCarimbo();
			requisicao = contexto.getRequisicao(0);
		} finally {
			// The server is stopped in finally, so a failed request still frees its port before
			// the tests run.
			tsa.parar();
		}
	}

	/**
	 * When confiarNaRaiz is false the verifier gets no certificates and no anchors, so the TSA
	 * chain cannot be closed. Revocation checking is off because the test PKI is used offline.
	 */
	private static VerificadorCadeia verificadorCadeia(boolean confiarNaRaiz) throws Exception {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		for (X509Certificate certificado : entidadeTsa.cadeia) {
			cadeia.add(new X509Certificado(certificado));
		}
		VerificadorCadeia verificador = new VerificadorCadeia();
		verificador.setValidarRevogacao(false);
		if (confiarNaRaiz) {
			verificador.addCertificados(cadeia);
			// The last certificate of the entity's chain is taken as the root and becomes the
			// single trust anchor, which assumes the chain is ordered from the TSA towards the
			// root.
			verificador.setConfiaveis(Collections.singletonList(cadeia.get(cadeia.size() - 1)));
		}
		return verificador;
	}

	@Test
	public void carimboCompletoComCadeiaConfiavelEValido() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DOCUMENTO);

		// The failure message is the list of error keys, so a stamp that is not valid shows why.
		StatusCarimbo status = new VerificadorCarimbo(verificadorCadeia(true)).verificarCarimboCompleto(carimbo, hash, null);

		assertEquals(status.getRetornoErros().getListaDeChaves().toString(), StatusVerificacaoEnum.VALIDO, status.getStatusVerificacao());
		assertEquals(StatusVerificacaoEnum.VALIDO, status.getStatusCadeiaCarimbo().getStatusVerificacao());
	}

	@Test
	public void cadeiaSemRaizConfiavelInvalidaOCarimbo() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DOCUMENTO);

		// The stamp and the hash are the same as in the valid case; only the missing trust anchor
		// differs, so the chain error is what makes the stamp INVALIDO.
		StatusCarimbo status = new VerificadorCarimbo(verificadorCadeia(false)).verificarCarimboCompleto(carimbo, hash, null);

		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		assertTrue(status.getRetornoErros().getListaDeChaves().contains("erro.carimbo.cadeia"));
	}

	/** Carimbo emitido sem o certificado da TSA (certReq falso) e verificado sem certificado: não íntegro, sem exceção. */
	@Test
	public void carimboCompletoSemCertificado() throws Exception {
		Carimbo semCertificado;
		ServidorCarimbo tsa = new ServidorCarimbo(entidadeTsa.getChavePrivada(), entidadeTsa.cadeia, null);
		try {
			CarimbadorHTTP carimbador = new CarimbadorHTTP();
			carimbador.setServidor("127.0.0.1:" + tsa.iniciarHttp("127.0.0.1", 0) + "/tsa");
			// With certReq off, the token carries no TSA certificate, so the verifier has nothing
			// to check the signature against.
			carimbador.setCertReq(false);
			ContextoRequisicao contexto = new ContextoRequisicao(FormatoDados.DOCUMENTO);
			contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
			contexto.addConteudo(new ByteArrayInputStream(DOCUMENTO));
			semCertificado = carimbador.carimbar(contexto, false).get(0).getCarimbo();
		} finally {
			tsa.parar();
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DOCUMENTO);

		StatusCarimbo status = new VerificadorCarimbo(verificadorCadeia(true)).verificarCarimboCompleto(semCertificado, hash, null);

		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
	}

	/** Os bytes do carimbo relidos dão o mesmo token, a cada chamada. */
	@Test
	public void bytesDoCarimboRelidosDaoOMesmoToken() throws Exception {
		Carimbo relido = Carimbo.getInstance(carimbo.getBytes());

		// Reading twice checks that a second getBytes call on the re-read stamp still returns the
		// original encoding.
		assertArrayEquals(carimbo.getEncoded(), relido.getBytes());
		assertArrayEquals(carimbo.getEncoded(), relido.getBytes());
	}

	@Test
	public void conteudoAlteradoNaoEIntegro() {
		// The no-argument verifier checks only that the stamp matches the stream; "outro" hashes
		// differently from DOCUMENTO, so the imprint comparison fails.
		StatusCarimbo status = new VerificadorCarimbo().verificarIntegridadeCarimbo(carimbo, new ByteArrayInputStream("outro".getBytes()));

		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
	}

	/**
	 * Carimbo com um content-type entre os atributos não assinados (o BouncyCastle o recusa e a assinatura é verificada pelo
	 * caminho manual) e o número de série do TSTInfo alterado depois de assinado: não íntegro.
	 */
	@Test
	public void tstInfoAlteradoComAtributoNaoAssinadoNaoEIntegro() throws Exception {
		SignedData dados = SignedData.getInstance(carimbo.getCMSSignedData().toASN1Structure().getContent());
		SignerInfo assinante = SignerInfo.getInstance(dados.getSignerInfos().getObjectAt(0));
		TSTInfo tst = TSTInfo.getInstance(ASN1OctetString.getInstance(dados.getEncapContentInfo().getContent()).getOctets());
		// Only the serial number changes, by adding one. Every other TSTInfo field is copied, so
		// the signature is the sole thing this alteration breaks.
		TSTInfo alterado = new TSTInfo(tst.getPolicy(), tst.getMessageImprint(), new ASN1Integer(tst.getSerialNumber().getValue().add(BigInteger.ONE)),
				tst.getGenTime(), tst.getAccuracy(), tst.getOrdering(), tst.getNonce(), tst.getTsa(), tst.getExtensions());
		// The signed attributes and the signature bytes are kept from the original, so the signed
		// message digest still describes the unaltered TSTInfo.
		SignerInfo comAtributoNaoAssinado = new SignerInfo(assinante.getSID(), assinante.getDigestAlgorithm(), assinante.getAuthenticatedAttributes(),
				assinante.getDigestEncryptionAlgorithm(), assinante.getEncryptedDigest(),
				new DERSet(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.id_ct_TSTInfo))));
		SignedData novo = new SignedData(dados.getDigestAlgorithms(), new ContentInfo(PKCSObjectIdentifiers.id_ct_TSTInfo,
				new DEROctetString(alterado)), dados.getCertificates(), dados.getCRLs(), new DERSet(comAtributoNaoAssinado));
		// Certificates and CRLs are carried over, so the signer can still be found and the failure
		// comes from the content, not from a missing certificate.
		Carimbo carimboAlterado = new Carimbo(new ContentInfo(CMSObjectIdentifiers.signedData, novo).getEncoded());

		StatusCarimbo status = new VerificadorCarimbo().verificarIntegridadeCarimbo(carimboAlterado, new ByteArrayInputStream(DOCUMENTO));

		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
	}

	@Test
	public void carimboConfereComARequisicaoMasNaoComOutraPolitica() throws Exception {
		assertEquals(StatusVerificacaoEnum.VALIDO, new VerificadorCarimbo().verificarCarimboRequisicao(carimbo, requisicao).getStatusVerificacao());

		Requisicao outraPolitica = new Requisicao(requisicao);
		// The copy differs only in its policy OID, so the resulting INVALIDO and its error key
		// point to the policy comparison alone.
		outraPolitica.setReqPolicy("1.2.3.4.99");
		StatusCarimbo status = new VerificadorCarimbo().verificarCarimboRequisicao(carimbo, outraPolitica);

		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		assertTrue(status.getRetornoErros().getListaDeChaves().contains("erro.carimbo.requisicao.oid.politica.diferente"));
	}
}
