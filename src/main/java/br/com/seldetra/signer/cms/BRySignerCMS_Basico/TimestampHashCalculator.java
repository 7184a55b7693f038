package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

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

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Verificador dos carimbos de tempo do atributo {@code CadesOids.archiveTimeStampV2Oid},
 * que calcula o hash dos dados cobertos por esses carimbos.
 *
 */
public final class TimestampHashCalculator extends TimestampVerifier {

    /**
     * Construtor.
     *
     * @param status - Status da assinatura.
     * @param cmsBuilder - Assinatura CMS.
     * @param vInfo - CMS Signer Info.
     * @param politica - Pol&iacute;tica de assinatura.
     * @param chave - Gerenciador de cadeia e LCR.
     * @param ctx - Contexto de verifica&ccedil;&atilde;o.
     */
    public TimestampHashCalculator(StatusAssinaturaAbstract status, CmsSignatureBuilder cmsBuilder, SignerInfoWrapper vInfo, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR chave, ContextoVerificacao ctx) {
        super(status, cmsBuilder, vInfo, politica, chave, ctx);
    }

    /**
     * Obtem o OID do atributo de carimbo de tempo verificado.
     *
     * @return OID do atributo
     */
    @Override
    protected final String getOid() {
        // This OID must match the one used in getTimestamps and in the attribute loop below.
        return CadesOids.archiveTimeStampV2Oid.getId();
    }

    /**
     * Obtem os carimbos de tempo do atributo.
     */
    @Override
    protected final List<Object> getTimestamps() {
        return signerInfo.getTimeStamps(CadesOids.archiveTimeStampV2Oid);
    }

	/**
	 * Calcula o HASH do conte&uacute;do coberto pelo Carimbo de Tempo passado por parametro.
	 *
	 * @param carimbo - StatusCarimbo com Carimbo de tempo
	 * @return hash calculado, ou null se n&atilde;o houver carimbo.
	 */
    @Override
    protected final byte[] calcularHash(StatusCarimbo carimbo) {
        byte[] hash = null;

        // A status with no timestamp yields null and records no error.
        if (carimbo.getCarimbo() != null) {
            hash = computeContentHash(carimbo);
        }

        return hash;
    }
    /**
     * Calcula o HASH de dados para todos os dados concatenados no carimbo de tempo.
     *
     *
     * @param carimbo - StatusCarimbo
     * @return hash calculado, ou null em caso de erro.
     */

    private byte[] computeContentHash(final StatusCarimbo carimbo) {

        try {

            // The digest algorithm comes from the timestamp's own TSTInfo. The "BC" provider must
            // be registered; otherwise the exception is recorded below.
            final MessageDigest digest = MessageDigest.getInstance(carimbo.getCarimbo().getTSTInfo().getAlgoritmoHash().toString(), "BC"); //$NON-NLS-1$

            final InputStream is = cmsBuilder.inputData.getInputStream();
            final CMSSignedData signed = new CMSSignedData(is);

            final ContentInfo contentInfo = signed.getContentInfo();
            // The outer SignedData is taken as a DERSequence; any other type throws, and the
            // exception is recorded below.
            final DERSequence der = (DERSequence) contentInfo.getContent();
            final SignedData signedData = new SignedData(der);

            // Conteudo encapsulado, na codificacao original (BER ou DER)
            if (der.getObjectAt(2) instanceof BERSequence) {
                digest.update(signedData.getEncapContentInfo().getEncoded());
            } else {
                digest.update(signedData.getEncapContentInfo().getDEREncoded());
                // For a detached signature, the external content is hashed right after
                // encapContentInfo.
                if (!cmsBuilder.attached) {
                    feedContentToDigest(digest);
                }
            }

            // Certificados
            final ASN1Set certificates = signedData.getCertificates();

            if (certificates != null) {
                if (der.getObjectAt(3) instanceof BERTaggedObject) {
                    // Certificates are implicit [0] and CRLs implicit [1]; the tag numbers and
                    // tagging mode are part of the hashed bytes.
                    digest.update(new BERTaggedObject(false, 0, certificates).getEncoded());
                } else {
                    digest.update(new DERTaggedObject(false, 0, certificates).getDEREncoded());
                }
            }

            // CRLS
            final ASN1Set crls = signedData.getCRLs();

            if (crls != null) {
                if (der.getObjectAt(4) instanceof BERTaggedObject) {
                    digest.update(new BERTaggedObject(false, 1, crls).getEncoded());
                } else {
                    digest.update(new DERTaggedObject(false, 1, crls).getDEREncoded());
                }
            }

            // SignerInfo fields are fed in order: version, sid, digest algorithm, signed
            // attributes as implicit [0], signature algorithm, signature. Reordering them changes
            // the hash.
            final SignerInfo info = this.signerInfo.signerInformation.toASN1Structure();
            digest.update(info.getVersion().getEncoded());
            digest.update(info.getSID().getEncoded());
            digest.update(info.getDigestAlgorithm().getEncoded());
            digest.update(new DERTaggedObject(false, 0, info.getAuthenticatedAttributes()).getEncoded());
            digest.update(info.getDigestEncryptionAlgorithm().getEncoded());
            digest.update(info.getEncryptedDigest().getEncoded());

            final ASN1Set unauthenticatedAttributes = info.getUnauthenticatedAttributes();
            boolean carimboAlcancado = false;

            for (int i = 0; i < unauthenticatedAttributes.size(); i++) {

                final Attribute attribute = Attribute.getInstance(unauthenticatedAttributes.getObjectAt(i));

                if (attribute.getAttrType().equals(CadesOids.archiveTimeStampV2Oid)) {
                    final ASN1Encodable derEncodable = attribute.getAttrValues().getObjectAt(0);

                    byte[] bDerEncodable = null;
                    if (derEncodable instanceof DERSequence || derEncodable instanceof ContentInfo) {
                        bDerEncodable = ((ASN1Encodable) derEncodable).getDEREncoded();
                    }
                    final Carimbo carimboAttribute = new Carimbo(new ByteArrayInputStream(bDerEncodable));

                    // O atributo entra no hash quando vem antes do carimbo verificado.
                    if (Arrays.equals(carimboAttribute.getTSTInfo().getHash(), carimbo.getCarimbo().getTSTInfo().getHash())) {
                        carimboAlcancado = true;
                    } else if (!carimboAlcancado) {
                        digest.update(attribute.getDEREncoded());
                    }

                } else {
                    // Every unsigned attribute of another type is always hashed, in set order.
                    digest.update(attribute.getDEREncoded());
                }
            }

            is.close();

            return digest.digest();
        } catch (Exception e) {
            // Any failure is recorded as INVALIDO_NAO_INTEGRO against this timestamp, and the
            // method returns null.
            registrarErro("erro.carimbo.calcular.hash.conteudo", carimbo, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
        }

        return null;

    }
    /**
     * Alimenta o Hash com o conte&uacute;do assinado.
     * @param digest - MessageDigest.
     * @throws IOException -Exce&ccedil;&atilde;o na entrada/saida.
     */
	private void feedContentToDigest(final MessageDigest digest) throws IOException {
		final InputStream is = cmsBuilder.signedContent.getInputStream();
		byte[] content = new byte[8192];
		int read_bytes;

		// Le o conteudo em blocos de ate 8192 bytes ate o fim do stream,
		// alimentando apenas os bytes lidos.
		while ((read_bytes = is.read(content, 0, content.length)) != -1) {
			digest.update(content, 0, read_bytes);
		}
		is.close();
	}

}
