package br.com.torlavia.exception;

/**
 * Error codes for the signing flow, each mapped to a user-facing message by getMessage.
 */
public class LSAAssinaturaDigitalException extends LSGExceptionBase {
	public static final int CERTIFICADO_NAO_ENCONTRADO = 1;
	public static final int REPOSITORIO_NAO_ENCONTRADO = 2;
	public static final int ERRO_REALIZAR_DOWNLOAD = 3;
	public static final int ERRO_REALIZAR_UPLOAD= 4;
	public static final int ERRO_REALIZAR_ASSINATURA = 5;
	public static final int ERRO_ARQUIVO_CORROMPIDO = 6;
	public static final int ERRO_CRIAR_ARQUIVO = 7;
	
	public LSAAssinaturaDigitalException(int code, String errorMessage) {
		super(code, errorMessage);
	}

	public LSAAssinaturaDigitalException(int code) {
		super(code);
	}

	/**
	 * The case labels repeat the constant values above as literals, so a renumbered constant must
	 * be changed here too. Unknown codes yield an empty string.
	 */
	@Override
	public String getMessage(int code) {
		switch (code) {
		case 1: return "O certificado selecionado não pode ser encontrado no repositório";
		case 2: return "O repositório de certificados não pôde ser carregado";
		// Codes 3 and 4 give the default network hint only when no custom message was passed.
		// Otherwise they return an empty string.
		case 3: return (getErrorMessage().isEmpty() ? "Não foi possível buscar o arquivo a ser assinado (Verifique suas configurações de rede)" : "");
		case 4: return (getErrorMessage().isEmpty() ? "Não foi possível enviar o arquivo assinado (Verifique suas configurações de rede)." : "");
		case 5: return "Erro ao realizar a assinatura";
		case 6: return "Não foi possível carregar o arquivo para assinatura (Não foi possível gravar o arquivo obtido no disco local)";
		case 7: return "Não foi possível criar arquivo(s) para realizar a assinatura (Verifique os privilégios de acesso ao diretório ou a integridade do disco local)";
		default: return "";
		}
	}
}
