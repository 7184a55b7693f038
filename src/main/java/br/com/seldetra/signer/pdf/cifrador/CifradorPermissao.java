package br.com.seldetra.signer.pdf.cifrador;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

/**
 * Classe que representa a permissão feita na cifração do PDF.
 */
public class CifradorPermissao {
	
	/**
	 * Define através de um AccessPermission as permissões do PDF.
	 */
	private final AccessPermission permission = new AccessPermission();
	
	/**
	 * Construtor para a classe que inicializa as permissões com false.
	 */
	public CifradorPermissao() {
		// A new AccessPermission grants every permission, so each one is cleared here. Callers
		// start from a fully locked PDF and switch on only what they set to true.
		this.permission.setCanPrint(false);
		this.permission.setCanExtractContent(false);
		this.permission.setCanModify(false);
		this.permission.setCanFillInForm(false);
		this.permission.setCanModifyAnnotations(false);
		this.permission.setCanAssembleDocument(false);
		this.permission.setCanExtractForAccessibility(false);
		this.permission.setCanPrintDegraded(false);
	}
	
	/**
	 * Verifica quais permissões foram definidas
	 * @return
	 * 		Retorna um número inteiro que representa todas as permissões definidas.
	 */
	public int getPermissoes() {
		// This is a bit field in the PDF permission format, read back by Cifrador through new
		// AccessPermission(int). Reserved bits keep their default set state, so the value is not
		// zero even with every flag off.
		return permission.getPermissionBytes();
	}
	
	/**
	 * Modifica a permissão de acesso para Anotações do PDF.
	 * 
	 * @param canModifyAnnotations
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setAnotacoes(final boolean canModifyAnnotations) {
		permission.setCanModifyAnnotations(canModifyAnnotations);
	}
	
	/**
	 * Modifica a permissão de acesso para mesclar documentos.
	 * 
	 * @param canAssembleDocument
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setAssembly(final boolean canAssembleDocument) {
		permission.setCanAssembleDocument(canAssembleDocument);
	}

	/**
	 * Modifica a permissão de acesso para copiar conteúdo do PDF para Clipboard (área de transferência)
	 * 
	 * @param canExtractContent
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setCopiar(final boolean canExtractContent) {
		permission.setCanExtractContent(canExtractContent);
	}

	/**
	 * Modifica a permissão de acesso para Impressão em baixa resolução do PDF.
	 * 
	 * @param canPrintDegraded
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setImpBaixaResolucao(final boolean canPrintDegraded) {
		permission.setCanPrintDegraded(canPrintDegraded);
	}

	/**
	 * Modifica a permissão para imprimir o PDF.
	 * 
	 * @param canPrint
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setImprimir(final boolean canPrint) {
		permission.setCanPrint(canPrint);
	}
	
	/**
	 * Modifica a permissão para ler o conteúdo do PDF através de um leitor de tela.
	 * 
	 * @param canExtractForAccessibility
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setLeituraTela(final boolean canExtractForAccessibility) {
		permission.setCanExtractForAccessibility(canExtractForAccessibility);
	}

	/**
	 * Modifica a permissão para modificar o conteúdo do PDF.
	 * 
	 * @param canModify
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setModificarConteudo(final boolean canModify) {
		permission.setCanModify(canModify);
	}

	/**
	 * Modifica a permissão para preencher os campos do PDF.
	 * 
	 * @param canFillInForm
	 * 			true para permitir ou false para restringir o acesso ao PDF.
	 */
	public void setPreenchimento(final boolean canFillInForm) {
		permission.setCanFillInForm(canFillInForm);
	}
}
