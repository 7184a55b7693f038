/*
 * Exercises the timestamped signing profiles against one shared test environment. Each test signs
 * the fixed document through Assinador, reads back and verifies the CMS through AmbienteCms, and
 * then inspects the unsigned attributes of the first signer. The central check,
 * carimboSobreAssinatura, parses the signature timestamp token and requires its message imprint to
 * equal the SHA-256 of the signature value. The Completador tests start from a B-B signature with
 * no unsigned attributes and add a timestamp, revocation values and an archive timestamp. They
 * also check that existing unsigned attributes survive, and that redefining the target profile
 * drops the attributes of the earlier one.
 */
package br.com.seldetra.signer.cms.assinatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.AmbienteCms;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Perfis com carimbo do tempo (TSA de teste): CARIMBO, COMPLETA, ETSI B-T/B-LT/B-LTA, e o {@link Completador}
 * (carimbo, valores e carimbo de arquivamento acrescentados a uma assinatura B-B).
 */
public class CarimboTest {

	/**
	 * Shared by every test: it is created once in iniciar and closed once in parar, so no test may
	 * close or replace it.
	 */
	private static AmbienteCms amb;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbienteCms();
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	/**
	 * Signs DOCUMENTO with the given profile and takes the first output stream. A detached CMS
	 * carries no content, so the original document is passed to verification in that case and null
	 * otherwise.
	 */
	private SignerInformation assinar(Perfil perfil, boolean attached) throws Exception {
		byte[] cms = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, perfil, attached)).get(0));
		return primeiro(AmbienteCms.verificar(cms, attached ? null : AmbienteCms.DOCUMENTO));
	}

	/**
	 * Takes the first signer in store iteration order; the signatures built here have one signer,
	 * and an empty store would make next() throw NoSuchElementException.
	 */
	private static SignerInformation primeiro(CMSSignedData dados) {
		return (SignerInformation) dados.getSignerInfos().getSigners().iterator().next();
	}

	/** O carimbo da assinatura cobre o resumo do valor da assinatura. */
	private static void carimboSobreAssinatura(SignerInformation si) throws Exception {
		// The attribute value is itself an encoded CMS SignedData, so it is re-encoded and wrapped
		// as a TimeStampToken. A missing unsigned table or timestamp attribute ends in a
		// NullPointerException, which fails the test.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(
				si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
		// The imprint must be SHA-256 over the raw signature bytes, not over the document.
		// Comparing hex strings gives a readable message on failure.
		byte[] esperado = java.security.MessageDigest.getInstance("SHA-256").digest(si.getSignature());
		assertEquals(org.bouncycastle.util.encoders.Hex.toHexString(esperado),
				org.bouncycastle.util.encoders.Hex.toHexString(token.getTimeStampInfo().getMessageImprintDigest()));
	}

	@Test
	public void perfisCmsComCarimbo() throws Exception {
		// CARIMBO is signed attached and COMPLETA detached, so both verification paths in assinar
		// are covered.
		carimboSobreAssinatura(assinar(Perfil.CARIMBO, true));
		carimboSobreAssinatura(assinar(Perfil.COMPLETA, false));
	}

	@Test
	public void perfisEtsiComCarimbo() throws Exception {
		carimboSobreAssinatura(assinar(Perfil.ETSI_T, true));
		carimboSobreAssinatura(assinar(Perfil.ETSI_LT, false));
		// The LTA signer is kept so that, besides the signature timestamp, the archive timestamp
		// v3 attribute can be checked.
		SignerInformation lta = assinar(Perfil.ETSI_LTA, true);
		carimboSobreAssinatura(lta);
		assertNotNull(lta.getUnsignedAttributes().get(CadesOids.archiveTimeStampV3Oid));
	}

	@Test
	public void completadorAcrescentaCarimboEArquivamento() throws Exception {
		// This attached B-B signature is the starting point for every completion below. The null
		// check on the next line proves it has no unsigned attributes, so anything found later was
		// added by Completador.
		byte[] bb = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, Perfil.ETSI_B, true)).get(0));
		assertNull(primeiro(new CMSSignedData(bb)).getUnsignedAttributes());

		Completador t = new Completador(amb.contextoAssinador(amb.repositorio));
		t.setPerfilAssinaturaETSI(Perfil.ETSI_T);
		// Null content works because bb is attached; each completer reads the same bytes from a
		// fresh stream.
		SignerInformation comT = primeiro(AmbienteCms.verificar(AmbienteCms.ler(t.completarAssinatura(new ByteArrayInputStream(bb))), null));
		carimboSobreAssinatura(comT);

		Completador lta = new Completador(amb.contextoAssinador(amb.repositorio));
		lta.setPerfilAssinaturaETSI(Perfil.ETSI_LTA);
		CMSSignedData completa = AmbienteCms.verificar(AmbienteCms.ler(lta.completarAssinatura(new ByteArrayInputStream(bb))), null);
		AttributeTable naoAssinados = primeiro(completa).getUnsignedAttributes();
		assertNotNull(naoAssinados.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
		assertNotNull(naoAssinados.get(CadesOids.archiveTimeStampV3Oid));
		// getMatches(null) returns every CRL in the store, so the LTA completion must have put
		// exactly two CRLs into the container.
		assertEquals(2, completa.getCRLs().getMatches(null).size());

		// A new Completador with no ETSI profile set must still add a signature timestamp over the
		// B-B signature when adicionarCarimboDeAssinatura is called directly.
		SignerInformation recarimbada = primeiro(AmbienteCms.verificar(AmbienteCms.ler(
				new Completador(amb.contextoAssinador(amb.repositorio)).adicionarCarimboDeAssinatura(new ByteArrayInputStream(bb))), null));
		carimboSobreAssinatura(recarimbada);
	}

	@Test
	public void completarSemPedirValoresMantemOsAtributosNaoAssinados() throws Exception {
		CMSSignedData t = new CMSSignedData(AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, Perfil.ETSI_T, true)).get(0)));
		// carimbo e valores dos certificados (CAdES-X Long), como os de uma assinatura feita por outro produtor
		Attribute valores = new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSet(new DERSequence(new ASN1Encodable[] {
				Certificate.getInstance(amb.pki.ac.certificado.getEncoded()), Certificate.getInstance(amb.pki.raiz.certificado.getEncoded()) })));
		// AttributeTable.add and replaceUnsignedAttributes return new objects, so t keeps its
		// original signer while xl carries the appended certValues.
		SignerInformation xl = SignerInformation.replaceUnsignedAttributes(primeiro(t), primeiro(t).getUnsignedAttributes().add(valores.getAttrType(), valores.getAttrValues().getObjectAt(0)));
		// Unsigned attributes are outside what the signature covers, so swapping the signer leaves
		// the signature value valid.
		byte[] assinatura = CMSSignedData.replaceSigners(t, new SignerInformationStore(Collections.singleton(xl))).getEncoded();

		Completador completador = new Completador(amb.contextoAssinador(amb.repositorio));
		completador.setPerfilAssinaturaETSI(Perfil.ETSI_T);
		AttributeTable naoAssinados = primeiro(AmbienteCms.verificar(AmbienteCms.ler(completador.completarAssinatura(new ByteArrayInputStream(assinatura))), null)).getUnsignedAttributes();
		assertNotNull(naoAssinados.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
		// Attribute equality compares the type and the encoded value set, so the certValues added
		// above must come back unchanged, neither rebuilt nor dropped.
		assertEquals(valores, naoAssinados.get(PKCSObjectIdentifiers.id_aa_ets_certValues));
	}

	@Test
	public void referenciasDeRevogacaoSoComLcrsDaCadeia() throws Exception {
		// Builds the chain and its CRLs through the chain manager alone, with CRL download on,
		// outside any signer.
		br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR gerenciador = new br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR();
		gerenciador.setRepositorio(amb.repositorio);
		gerenciador.setBaixarLCR(true);
		java.util.List<br.com.seldetra.x509.certificado.X509Certificado> cadeia = gerenciador.getCadeia(amb.certificado);
		gerenciador.getLCR(cadeia);
		// The expected CRL count is one less than the chain length; for a chain of three
		// certificates, two CRLs.
		assertEquals(cadeia.size() - 1, gerenciador.getLCRs().size());
		org.bouncycastle.asn1.cms.Attribute refs = new br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoRevocationRefs(gerenciador,
				amb.contexto(amb.certificado, Perfil.COMPLETA, true)).gerarAtributo();
		// Each CRL must produce one CrlOcspRef entry in the CompleteRevocationRefs value, so the
		// reference count equals the CRL count.
		assertEquals(gerenciador.getLCRs().size(), org.bouncycastle.asn1.esf.CompleteRevocationRefs.getInstance(refs.getAttrValues().getObjectAt(0)).getCrlOcspRefs().length);
	}

	@Test
	public void perfilEtsiRedefinidoNaoLevaAtributosDoAnterior() throws Exception {
		byte[] bb = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, Perfil.ETSI_B, true)).get(0));
		Completador t = new Completador(amb.contextoAssinador(amb.repositorio));
		// Setting LTA and then T on the same instance checks that the second call replaces the
		// first: the result needs a timestamp but no archive timestamp v3.
		t.setPerfilAssinaturaETSI(Perfil.ETSI_LTA);
		t.setPerfilAssinaturaETSI(Perfil.ETSI_T);
		SignerInformation comT = primeiro(AmbienteCms.verificar(AmbienteCms.ler(t.completarAssinatura(new ByteArrayInputStream(bb))), null));
		carimboSobreAssinatura(comT);
		assertNull(comT.getUnsignedAttributes().get(CadesOids.archiveTimeStampV3Oid));
	}
}
