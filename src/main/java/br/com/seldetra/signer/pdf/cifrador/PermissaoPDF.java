package br.com.seldetra.signer.pdf.cifrador;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

/**
 * This is a read-only view of the permission bits of a PDF, with a text summary built once at
 * construction.
 */
public class PermissaoPDF {
	
	private AccessPermission permission = new AccessPermission();
	private String permissionsText = "";
	
	/**
	 * Construtor da classe que recebe como parâmetro um valor inteiro representando as permissões a serem herdadas.
	 * @param permissions
	 * 			Permissões obtidas através do PDF.
	 */
	public PermissaoPDF(Integer permissions) {
		// permissions is unboxed, so null throws NullPointerException. The value is the raw PDF
		// permission integer, the same form CifradorPermissao.getPermissoes returns.
		this.permission = new AccessPermission(permissions.intValue());
		// The summary is fixed here. Nothing changes permission afterwards, so toString and the
		// getters always agree.
		buildPermissionsText();
	}
	
	/**
	 * Constrói através das permissões herdadas, as permissões realmente definidas no PDF.
	 */
	private void buildPermissionsText() {
		// This appends to the current text, so a second call would duplicate every line. The
		// output is always eight lines in this order, each ending with a newline. For example, a
		// PDF allowing only printing yields Imprimir = Permitido on line seven and Não Permitido
		// on the other seven.
		if(permission.canAssembleDocument()) {
			permissionsText = permissionsText + "Mesclar Documentos = Permitido\n";
		} else {
			permissionsText = permissionsText + "Mesclar Documentos = Não Permitido\n";
		}

		if(permission.canExtractContent()) {
			permissionsText = permissionsText + "Copiar = Permitido\n";
		} else {
			permissionsText = permissionsText + "Copiar = Não Permitido\n";
		}

		if(permission.canPrintDegraded()) {
			permissionsText = permissionsText + "Imprimir em baixa resolução = Permitido\n";
		} else {
			permissionsText = permissionsText + "Imprimir em baixa resolução = Não Permitido\n";
		}

		if(permission.canFillInForm()) {
			permissionsText = permissionsText + "Preencimento de forms e fields = Permitido\n";
		} else {
			permissionsText = permissionsText + "Preencimento de forms e fields = Não Permitido\n";
		}

		if(permission.canModifyAnnotations()) {
			permissionsText = permissionsText + "Adicionar Anotações = Permitido\n";
		} else {
			permissionsText = permissionsText + "Adicionar Anotações = Não Permitido\n";
		}

		if(permission.canModify()) {
			permissionsText = permissionsText + "Modificar o conteúdo = Permitido\n";
		} else {
			permissionsText = permissionsText + "Modificar o conteúdo = Não Permitido\n";
		}
		if(permission.canPrint()) {
			permissionsText = permissionsText + "Imprimir = Permitido\n";
		} else {
			permissionsText = permissionsText + "Imprimir = Não Permitido\n";
		}
		if(permission.canExtractForAccessibility()) {
			permissionsText = permissionsText + "Leitura do conteúdo = Permitido\n";
		} else {
			permissionsText = permissionsText + "Leitura do conteúdo = Não Permitido\n";
		}
	}

	/**
	 * Verifica a permissão para inserir anotações no PDF.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirAnotacoes() {
		return permission.canModifyAnnotations();
	}

	/**
	 * Verifica a permissão para copiar conteúdo do PDF para a área de transferência.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirCopiar() {
		return permission.canExtractContent();
	}

	/**
	 * Verifica a permissão para imprimir em baixa resolução o PDF.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirImpBaixaResolucao() {
		return permission.canPrintDegraded();
	}

	/**
	 * Verifica a permissão para imprimir o PDF.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirImprimir() {
		return permission.canPrint();
	}

	/**
	 * Verifica a permissão para ler o conteúdo do PDF através de um leitor de tela.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirLeituraTela() {
		return permission.canExtractForAccessibility();
	}

	/**
	 * Verifica a permissão para mesclagem de documentos PDF.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirMesclarDocumentos() {
		return permission.canAssembleDocument();
	}

	/**
	 * Verifica a permissão para modificação de conteúdo do PDF.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirModificarConteudo() {
		return permission.canModify();
	}

	/**
	 * Verifica a permissão para preenchimento de campos do PDF.
	 * 
	 * @return
	 * 		Devolve true em caso de permissão ou false quando bloqueado.
	 */
	public boolean isPermitirPreenchimento() {
		return permission.canFillInForm();
	}
	
	/**
	 * Concatena as permissões em uma String.
	 * 
	 */
	@Override
	public String toString() {
		// This returns the text cached at construction; it is never rebuilt.
		return permissionsText;
	}
	
}
