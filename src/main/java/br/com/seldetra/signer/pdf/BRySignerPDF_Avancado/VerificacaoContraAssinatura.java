/*
 * For a counter-signature, compares the signed message-digest attribute with the hash of the
 * signature being counter-signed, and marks the signer not intact on a mismatch. The contra field
 * must be set before verificar runs; it starts as false, and in that state the step does nothing.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import java.util.Arrays;

/**
 * Numa contra-assinatura, confere o message-digest com o hash da assinatura contra-assinada.
 */
public final class VerificacaoContraAssinatura extends VerificacaoPasso {

	/** Verdadeiro quando o assinante e uma contra-assinatura. */
	public boolean contra;

	public VerificacaoContraAssinatura(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			// A missing parent signature hash also skips the check, because there is nothing to
			// compare against.
			if (!contra || assinatura.parentSignatureHash == null) return;
			final ASN1Encodable md = valor(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, true);
			// A counter-signature without a message-digest attribute records nothing here.
			if (md != null && !Arrays.equals(ASN1OctetString.getInstance(md).getOctets(), assinatura.parentSignatureHash)) {
				registrar("erro.assinatura.invalida.nao.integra", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}
