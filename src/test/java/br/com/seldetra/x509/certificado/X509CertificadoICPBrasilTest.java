/*
 * Reads certificates issued by the test PKI through X509CertificadoICPBrasil and X509Certificado,
 * and compares each accessor with the data given to PkiTeste. The cases are a natural person, a
 * company with a responsible person, and a TSA with none of those fields. The PKI is built once
 * per class, and every certificate here is issued from it. The last test checks that extended key
 * usages read from two different certificates stay independent.
 */
package br.com.seldetra.x509.certificado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.seldetra.teste.PkiTeste;

/** Leitura de certificados: nome comum, CPF, CNPJ, datas e usos da chave. */
public class X509CertificadoICPBrasilTest {

	private static PkiTeste pki;

	@BeforeClass
	public static void criarPki() throws Exception {
		pki = new PkiTeste();
	}

	@Test
	public void lePessoaFisica() throws Exception {
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		// Built from the DER bytes of the certificate. The company test below uses the constructor
		// that takes an X509Certificado, so both paths are covered.
		X509CertificadoICPBrasil cert = new X509CertificadoICPBrasil(new ByteArrayInputStream(pessoa.certificado.getEncoded()));

		// The subject CN joins name and CPF with a colon, while getCPF returns the CPF alone.
		assertEquals("Fulano de Tal:12345678909", cert.getAssuntoCN());
		assertEquals("AC Intermediaria de Teste", cert.getEmissorCN());
		assertTrue(cert.isPessoaFisica());
		assertFalse(cert.isPessoaJuridica());
		assertEquals("12345678909", cert.getCPF());
		assertNull(cert.getCNPJ());
		assertEquals("fulano@teste.br", cert.getEmail());
		// Formatting with ddMMyyyy compares only the calendar day in the default time zone, not
		// the time of day.
		assertEquals("01011980", new SimpleDateFormat("ddMMyyyy").format(cert.getDataNascimento()));
		assertEquals("SSP", cert.getOrgaoExpedidor());
		assertEquals("SP", cert.getUfOrgaoExpedidor());
		assertEquals(pessoa.certificado.getNotBefore(), cert.getDataInicio());
		assertEquals(pessoa.certificado.getNotAfter(), cert.getDataTermino());
		assertTrue(cert.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE));
		assertTrue(cert.existeUsoChave(KeyUsage.NON_REPUDIATION));
		assertFalse(cert.existeUsoChave(KeyUsage.KEY_CERT_SIGN));
		assertEquals("nonRepudiation", cert.getUsoChaves(1));
	}

	@Test
	public void lePessoaJuridica() throws Exception {
		PkiTeste.Entidade empresa = pki.emitirEmpresa("Empresa Teste", "11222333000181", "Beltrano", "98765432100", "contato@empresa.br");
		X509CertificadoICPBrasil cert = new X509CertificadoICPBrasil(new X509Certificado(empresa.certificado));

		assertTrue(cert.isPessoaJuridica());
		assertFalse(cert.isPessoaFisica());
		assertEquals("11222333000181", cert.getCNPJ());
		assertEquals("Beltrano", cert.getNomeResponsavel());
		// For a company certificate, getCPF returns the responsible person's CPF passed to
		// emitirEmpresa, not null.
		assertEquals("98765432100", cert.getCPF());
	}

	@Test
	public void certificadoSemCamposIcpBrasil() throws Exception {
		PkiTeste.Entidade tsa = pki.emitirTSA("TSA Teste");
		X509CertificadoICPBrasil cert = new X509CertificadoICPBrasil(new X509Certificado(tsa.certificado));

		assertFalse(cert.isPessoaFisica());
		assertFalse(cert.isPessoaJuridica());
		assertNull(cert.getCPF());
		assertNull(cert.getCNPJ());
		assertTrue(cert.existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_TIME_STAMPING));
		assertFalse(cert.existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_OCSP_SIGNING));
		// The time-stamping purpose must be the first OID in the returned list.
		assertEquals(KeyPurposeId.id_kp_timeStamping.getId(), cert.getUsosDaChaveExtendidosOIDs().get(0));
	}

	/** Um uso estendido desconhecido lido de um certificado não muda ao ler o de outro certificado. */
	@Test
	public void usoEstendidoDesconhecidoNaoMudaComOutroCertificado() throws Exception {
		// Each certificate gets a single extended key usage under its own private OID, and the two
		// OIDs differ only in the last arc.
		X509Certificado primeiro = new X509Certificado(pki.emitir(pki.ac, "CN=Primeiro,O=ICP-Teste,C=BR", null, null, 0,
				KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1")), false, null).certificado);
		X509Certificado segundo = new X509Certificado(pki.emitir(pki.ac, "CN=Segundo,O=ICP-Teste,C=BR", null, null, 0,
				KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2")), false, null).certificado);
		X509ExtendedKeyUsage uso = primeiro.getUsosDaChaveExtendidos().get(0);
		String valor = uso.getValor();

		// The result is discarded. The call runs only so that any state it might share with the
		// first certificate's usage object would change before the assertion.
		segundo.getUsosDaChaveExtendidos();

		assertEquals(valor, uso.getValor());
	}
}
