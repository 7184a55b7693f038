/*
 * Collects the text options for a visible signature: free text, font, prefix, separator, rotation
 * and flags choosing which signer details to print. Each flag setter also feeds registrarInclusao,
 * which records whether any field was ever requested. isTextoPresente combines that record with
 * the free text to tell whether there is anything to render.
 */
package br.com.seldetra.signer.pdf.util;

import java.awt.Font;

/**
 * 
 * Parametros para gerar campos de textos de uma assinatura visivel.
 * 
 * anoter false para todos e somente true para o desejado
 */
public class ConfiguracaoTexto {
	
	private String textoAssinatura;
	private int tamanhoFonte;
	private FamiliaFonte familiaFonte = FamiliaFonte.HELVETICA;
	/**
	 * Default prefix, replaced as given by setPrefixo, including with null since that setter has
	 * no guard.
	 */
	private String prefixo = "Assinado digitalmente por: ";
	
	private boolean incluirDN;
	private boolean incluirCN;
	private boolean incluirO;
	private boolean incluirOU;
	private boolean incluirC;
	private boolean incluirST;
	private boolean incluirCPF;
	private boolean incluirEmail;
	private boolean incluirRazao;
	private boolean incluirLocal;
	private boolean incluirData;
	private boolean incluirNomeSignatario;
	/**
	 * Sticky flag. It turns true on the first setter call given true and is never set back to
	 * false by this class.
	 */
	private boolean algumCampoIncluido;
	private TipoSeparador tipoSeparador = TipoSeparador.VIRGULA;
	/**
	 * No default, so it stays null until setRotacaoTexto is called.
	 */
	private RotacaoTexto rotacaoTexto;
	
	/**
	 * Only ever writes true. A call with false leaves the earlier state as it was.
	 */
	private void registrarInclusao(boolean incluido) {
		if(incluido)
			algumCampoIncluido = incluido;
	}

	
	public FamiliaFonte getFamiliaFonte() {
		return familiaFonte;
	}	
	
	public String getPrefixo() {
		return prefixo;
	}
	
	public int getTamanhoFonte() {
		return tamanhoFonte;
	}
	
	public String getTextoAssinatura() {
		return textoAssinatura;
	}
	
	public boolean isIncluirC() {
		return incluirC;
	}
	
	public boolean isIncluirCN() {
		return incluirCN;
	}
	
	public boolean isIncluirCPF() {
		return incluirCPF;
	}
	
	public boolean isIncluirData() {
		return incluirData;
	}
	
	public boolean isIncluirDN() {
		return incluirDN;
	}
	
	public boolean isIncluirEmail() {
		return incluirEmail;
	}
	
	public boolean isIncluirLocal() {
		return incluirLocal;
	}
	
	public boolean isIncluirNomeSignatario() {
		return incluirNomeSignatario;
	}
	
	public boolean isIncluirO() {
		return incluirO;
	}
	
	public boolean isIncluirOU() {
		return incluirOU;
	}
	
	public boolean isIncluirRazao() {
		return incluirRazao;
	}
	
	public boolean isIncluirST() {
		return incluirST;
	}
	
	/*
	 * Indica se algum campo foi incluído ou se há texto de assinatura definido
	 */
	public boolean isTextoPresente() {
		// Example: setIncluirCN(true) followed by setIncluirCN(false) still returns true, because
		// algumCampoIncluido stays set. With no flags and an empty or null text it returns false.
		if(algumCampoIncluido || (textoAssinatura != null && !textoAssinatura.isEmpty()))
			return true;
		return false;
	}
	
	public void setFamiliaFonteTexto(FamiliaFonte familiaFonte) {
		if(familiaFonte != null)
			this.familiaFonte = familiaFonte;
	}
	
	/**
	 * Only the size is taken from the AWT Font. The family is always reset to HELVETICA, whatever
	 * family the Font names, and a null font changes nothing.
	 */
	public void setFonteTexto(Font fonte) {
		if(fonte != null) {
			this.familiaFonte = FamiliaFonte.HELVETICA;
			this.tamanhoFonte = fonte.getSize();
		}
	}
	
	public void setIncluirC(boolean incluirC) {
		this.incluirC = incluirC;
		registrarInclusao(incluirC);
	}
	
	public void setIncluirCN(boolean incluirCN) {
		this.incluirCN = incluirCN;
		registrarInclusao(incluirCN);
	}
	
	public void setIncluirCPF(boolean incluirCPF) {
		this.incluirCPF = incluirCPF;
		registrarInclusao(incluirCPF);
	}
	
	public void setIncluirData(boolean incluirData) {
		this.incluirData = incluirData;
		registrarInclusao(incluirData);
	}
	
	public void setIncluirDN(boolean incluirDN) {
		this.incluirDN = incluirDN;
		registrarInclusao(incluirDN);
	}
	
	public void setIncluirEmail(boolean incluirEmail) {
		this.incluirEmail = incluirEmail;
		registrarInclusao(incluirEmail);
	}
	
	public void setIncluirLocal(boolean incluirLocal) {
		this.incluirLocal = incluirLocal;
		registrarInclusao(incluirLocal);
	}
	
	/**
	 * Unlike the other flag setters, this one does not call registrarInclusao. Enabling only the
	 * signer-name flag therefore does not make isTextoPresente return true.
	 */
	public void setIncluirNomeSignatario(boolean incluirNomeSignatario) {
		this.incluirNomeSignatario = incluirNomeSignatario;
	}
	
	public void setIncluirO(boolean incluirO) {
		this.incluirO = incluirO;
		registrarInclusao(incluirO);
	}
	
	public void setIncluirOU(boolean incluirOU) {
		this.incluirOU = incluirOU;
		registrarInclusao(incluirOU);
	}
	
	public void setIncluirRazao(boolean incluirRazao) {
		this.incluirRazao = incluirRazao;
		registrarInclusao(incluirRazao);
	}
	
	public void setIncluirST(boolean incluirST) {
		this.incluirST = incluirST;
		registrarInclusao(incluirST);
	}
	
	public void setPrefixo(String prefixo) {
		this.prefixo = prefixo;
	}
	
	public void setTamanhoFonteTexto(int tamanhoFonte) {
		this.tamanhoFonte = tamanhoFonte;
	}
	
	public void setTextoAssinatura(String textoAssinatura) {
		this.textoAssinatura = textoAssinatura;
	}
	
	public TipoSeparador getTipoSeparador() {
		return tipoSeparador;
	}
	
	/**
	 * Null is ignored, so the separator stays at its previous value, VIRGULA by default.
	 */
	public void setTipoSeparador(TipoSeparador tipoSeparador) {
		if(tipoSeparador != null)
			this.tipoSeparador = tipoSeparador;
	}
	
	public void setRotacaoTexto(RotacaoTexto rotacaoTexto) {
		this.rotacaoTexto = rotacaoTexto;
	}
	
	public RotacaoTexto getRotacaoTexto() {
		return this.rotacaoTexto;
	}
}
