/*
 * For each unsigned-attribute OID that the policy lists as mandatory for the verifier, records an
 * error carrying that OID when the attribute is missing from the signer's unsigned attributes.
 * Without a policy the step does nothing. One error is added per missing OID, so several can pile
 * up in a single run.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Confere os atributos nao assinados que a politica exige na verificacao.
 */
public final class VerificacaoCadesPadrao extends VerificacaoPasso {

	protected final GerenciadorDeCadeiaELCR gerenciador;
	protected final ContextoVerificacao contexto;

	public VerificacaoCadesPadrao(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciador, ContextoVerificacao contexto) {
		super(status, dados, assinatura, politica);
		this.gerenciador = gerenciador;
		this.contexto = contexto;
	}

	@Override
	public void verificar() {
		try {
			if (politica == null) return;
			for (String oid : politica.getAtributosNaoAssinadosObrigatoriosVerificador()) {
				// A malformed OID string makes the ASN1ObjectIdentifier constructor throw, which
				// stops the loop and is recorded as a structural error, so OIDs after it are not
				// checked.
				if (valor(new ASN1ObjectIdentifier(oid), false) == null) {
					registrar("erro.assinatura.atributo.obrigatorio.ausente", status, null, StatusVerificacaoEnum.INVALIDO, oid);
				}
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}
