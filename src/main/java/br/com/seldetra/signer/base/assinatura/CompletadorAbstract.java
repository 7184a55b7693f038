package br.com.seldetra.signer.base.assinatura;

import br.com.seldetra.signer.base.enums.AtributoOpcional;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBB;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBLT;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBLTA;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBT;
import br.com.seldetra.x509.verificador.carimbo.VerificadorCarimbo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Base dos completadores de assinatura: acrescenta a assinaturas existentes carimbos, referências e valores
 * exigidos pela política do signatário ou pelo perfil ETSI configurado.
 */
public abstract class CompletadorAbstract {

	/** Contexto do assinador (cadeias, LCRs, OCSP e carimbadoras). */
	protected ContextoAssinador contexto;

	/** Atributos opcionais a acrescentar; vazio completa conforme a política. */
	protected List<AtributoOpcional> opcionais = new ArrayList<AtributoOpcional>();

	/** Perfil ETSI usado para assinaturas sem política ICP-Brasil. */
	protected Perfil perfilAssinaturaETSI = Perfil.ETSI_T;

	/** Políticas ETSI por perfil. */
	protected Map<Perfil, PoliticaAssinatura> politicasETSI = new EnumMap<Perfil, PoliticaAssinatura>(Perfil.class);

	/** Substitui o carimbo de assinatura existente. */
	protected boolean substituirCarimbo = false;

	/** Tipo dos dados de revogação incluídos. */
	protected TipoDadosRevogacao tipoDadosRevogacao = TipoDadosRevogacao.LCR;

	/** Verificador dos carimbos já presentes. */
	protected VerificadorCarimbo verificadorCarimbo = new VerificadorCarimbo();

	protected CompletadorAbstract() {
		try {
			politicasETSI.put(Perfil.ETSI_B, new PoliticaAssinaturaCAdESBB(null));
			politicasETSI.put(Perfil.ETSI_T, new PoliticaAssinaturaCAdESBT(null));
			politicasETSI.put(Perfil.ETSI_LT, new PoliticaAssinaturaCAdESBLT());
			politicasETSI.put(Perfil.ETSI_LTA, new PoliticaAssinaturaCAdESBLTA());
		} catch (ExcecaoPoliticaAssinatura e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Completa a assinatura conforme sua política.
	 */
	public abstract InputStream completarAssinatura(InputStream assinatura) throws ExcecaoSigner;

	/**
	 * Completa uma assinatura AD-RA destacada, com o conteúdo assinado.
	 */
	public InputStream completarAssinaturaADRADetached(InputStream assinatura, InputStream conteudo) throws ExcecaoSigner {
		throw new UnsupportedOperationException();
	}

	/**
	 * Acrescenta (ou substitui) o carimbo de assinatura.
	 */
	public abstract InputStream adicionarCarimboDeAssinatura(InputStream assinatura) throws ExcecaoSigner;

	/**
	 * Define o perfil ETSI usado para as assinaturas sem política ICP-Brasil.
	 */
	public void setPerfilAssinaturaETSI(Perfil perfilAssinaturaETSI) {
		this.perfilAssinaturaETSI = perfilAssinaturaETSI;
		converterPerfilETSI();
	}

	/**
	 * Converte o perfil ETSI nos atributos opcionais que ele exige (cada perfil inclui os do anterior).
	 */
	protected void converterPerfilETSI() {
		opcionais.clear();
		switch (perfilAssinaturaETSI) {
		case ETSI_LTA:
			opcionais.add(AtributoOpcional.CARIMBO_ARQUIVAMENTO);
		case ETSI_LT:
			opcionais.add(AtributoOpcional.VALORES_CERTIFICADOS);
			opcionais.add(AtributoOpcional.VALORES_REVOGACAO);
		case ETSI_T:
			opcionais.add(AtributoOpcional.CARIMBO_ASSINATURA);
		default:
			break;
		}
	}
}
