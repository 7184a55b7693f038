package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.carimbo.Carimbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Classe responsável por calcular o hash do conteúdo coberto pelos carimbos
 * de tempo presentes nos atributos não assinados da assinatura.
 */
public final class CarimboHashCalculator extends VerificadorCarimboBase {

	/**
	 * Construtor qualificado.
	 * 
	 * @param statusCadeia
	 *            objeto do tipo {@link StatusAssinaturaAbstract}
	 * @param dadosCMS
	 *            objeto do tipo {@link DadosCMS}
	 * @param assinaturaLPA
	 *            objeto do tipo {@link AssinaturaCMS}
	 * @param politicaAssinatura
	 *            objeto do tipo {@link PoliticaAssinatura}
	 * @param classeCadeia
	 *            objeto do tipo {@link GerenciadorDeCadeiaELCR}
	 * @param parametros
	 *            objeto do tipo {@link ContextoVerificacao}
	 */
	public CarimboHashCalculator(final StatusAssinaturaAbstract statusCadeia,
			final DadosCMS dadosCMS, final AssinaturaCMS assinaturaLPA,
			final PoliticaAssinatura politicaAssinatura,
			final GerenciadorDeCadeiaELCR classeCadeia,
			final ContextoVerificacao parametros) {

		super(statusCadeia, dadosCMS, assinaturaLPA, politicaAssinatura,
				classeCadeia, parametros);
	}

	/**
	 * Define o método para obtenção do Oid do carimbo.
	 * 
	 * @return String {@link AttributeOids}
	 */
	@Override
	protected final String getIdAtributoCarimbo() {

		// Timestamp attributes are found by AttributeOids.ARCHIVE_TIMESTAMP_V2, both here and in
		// getAtributosCarimbo. The two must use the same OID.
		return AttributeOids.ARCHIVE_TIMESTAMP_V2.getId();
	}

	/**
	 * Define o método para obtenção do atributo do carimbo.
	 * 
	 * @return List<Object> de Attribute.
	 */
	@Override
	protected final List<Object> getAtributosCarimbo() {

		return this.dadosAssinante.atributosPorOid(AttributeOids.ARCHIVE_TIMESTAMP_V2);
	}

	/**
	 * Define a forma de obtenção do hash do conteúdo.
	 * 
	 * @param statusCarimbo,
	 *            objeto to tipo {@link StatusCarimbo}.
	 */
	@Override
	protected final byte[] getHashConteudo(final StatusCarimbo statusCarimbo) {

		byte[] bConteudo = null;
		// With no timestamp there is nothing to hash, and null is returned.
		if (statusCarimbo.getCarimbo() != null) {
			bConteudo = calcularHashConteudo(statusCarimbo);
		}
		return bConteudo;
	}

	/**
	 * Calcula o Hash do conteúdo.
	 * 
	 * @param statusCarimbo,
	 *            objeto to tipo {@link StatusCarimbo}.
	 * @return Array de Bytes contendo o Hash do conteúdo.
	 */
	private byte[] calcularHashConteudo(final StatusCarimbo statusCarimbo) {
		byte[] hash;
		InputStream inputStream = null;
		try {
			// The digest uses the timestamp's own hash algorithm through the "BC" provider. That
			// provider must be registered.
			MessageDigest digest = MessageDigest.getInstance(statusCarimbo.getCarimbo()
					.getTSTInfo().getAlgoritmoHash().toString(), "BC");

			inputStream = this.dadosCms.streamAssinatura.getInputStream();
			// Lê o signed data
			CMSSignedData signedData = new CMSSignedData(inputStream);
			
			ASN1Sequence signedDataSeq;
			
			// In CMS SignedData, index 2 is encapContentInfo, 3 is certificates [0] and 4 is crls
			// [1]. Version and digestAlgorithms are never hashed.
			signedDataSeq = (ASN1Sequence) signedData.toASN1Structure().getContent();
			
			SignedData sdata = SignedData.getInstance(signedDataSeq);
			
			// Each part is hashed in the encoding form it has in the signature (BER or DER). This
			// keeps the bytes the same as those the timestamp covered.
			if (signedDataSeq.getObjectAt(2) instanceof  BERSequence){
				digest.update(sdata.getEncapContentInfo().getEncoded());
				
			} else {
				digest.update(sdata.getEncapContentInfo().getEncoded("DER"));
				
				// Detached content is appended right after encapContentInfo, and only in the DER
				// branch.
				if (!this.dadosCms.conteudoEmbutido){
					atualizarDigest(digest);
				}
			}
			
			ASN1Set certificates;
			if ((certificates = sdata.getCertificates()) != null){
				if (signedDataSeq.getObjectAt(3) instanceof BERTaggedObject){
					digest.update(new BERTaggedObject(false, 0, certificates).getEncoded());
					
				} else {
					digest.update(new DERTaggedObject(false, 0, certificates).getEncoded("DER"));
				} 
			}
			
			ASN1Set crls;
			if ((crls = sdata.getCRLs()) != null){
				if (signedDataSeq.getObjectAt(4) instanceof BERTaggedObject){
					digest.update(new BERTaggedObject(false, 1, crls).getEncoded());
					
				} else {
					digest.update(new DERTaggedObject(false, 1, crls).getEncoded("DER"));
				} 
			}
			
			// SignerInfo fields are hashed in their ASN.1 order. The signed attributes are
			// re-tagged as implicit [0].
			SignerInfo si = this.dadosAssinante.signerInformation.toASN1Structure();
			digest.update(si.getVersion().getEncoded());
			digest.update(si.getSID().getEncoded());
			digest.update(si.getDigestAlgorithm().getEncoded());
			digest.update(new DERTaggedObject(false, 0, si.getAuthenticatedAttributes()).getEncoded());
			digest.update(si.getDigestEncryptionAlgorithm().getEncoded());
			digest.update(si.getEncryptedDigest().getEncoded());
			
			ASN1Set unsignedAttributes = si.getUnauthenticatedAttributes();
			// Non-timestamp attributes are always hashed, in the order they appear.
			for (int i = 0; i < unsignedAttributes.size(); i++){
				Attribute atributo;
				if ((atributo = Attribute.getInstance(unsignedAttributes.getObjectAt(i))).getAttrType().equals(AttributeOids.ARCHIVE_TIMESTAMP_V2)){
					byte[] carimbo1 = null;
					ASN1Encodable o = atributo.getAttrValues().getObjectAt(0);
					
					// Only sequence (DER, DL or BER) or ContentInfo values are encoded. Any other value
					// leaves carimbo1 null, and the failure ends in the catch below.
					if (o instanceof ASN1Sequence || o instanceof ContentInfo){
						carimbo1 = ((ASN1Object) o).getEncoded("DER");
					}
					
					Carimbo carimbo = new Carimbo(new ByteArrayInputStream(carimbo1));
					
					// Inclui o atributo até encontrar o carimbo já verificado
					Carimbo carimbo2 = statusCarimbo.getCarimbo();
					if (Arrays.equals(carimbo.getTSTInfo().getHash(), carimbo2.getTSTInfo().getHash())){
						break;
					}
					digest.update(atributo.getEncoded("DER"));
				} else {
					digest.update(atributo.getEncoded("DER"));
				}
			}
			
			inputStream.close();
			hash = digest.digest();
		} catch (Exception e) {
			// Any failure marks the timestamp INVALIDO_NAO_INTEGRO and yields a null hash.
			registrarErro("erro.carimbo.calcular.hash.conteudo",
					statusCarimbo, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			hash = null;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return hash;
	}

	private void atualizarDigest(MessageDigest digest) throws IOException {
		// atualiza o digest com o conteudo nao embutido
		InputStream input = this.dadosCms.streamConteudo.getInputStream();
		// The content is read until the end of the stream; only the bytes actually read are added.
		byte[] bArray = new byte[8192];
		int len;
		while ((len = input.read(bArray, 0, bArray.length)) != -1) {
			digest.update(bArray, 0, len);
		}
		input.close();
	}
}
