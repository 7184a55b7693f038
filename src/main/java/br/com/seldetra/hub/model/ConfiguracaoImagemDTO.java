package br.com.seldetra.hub.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfiguracaoImagemDTO {

	/** Padrão 0.0 points. **/
	@Min(value = 1, message = "Parâmetro 'altura' de configuracao_imagem deve possuir um valor maior que 0.0")
	@NotNull(message = "Parâmetro 'altura' de configuracao_imagem não pode ser nulo.")
	private float altura;

	/** Padrão 0.0 points. **/
	@Min(value = 1, message = "Parâmetro 'largura' de configuracao_imagem deve possuir um valor maior que 0.0")
	@NotNull(message = "Parâmetro 'largura' de configuracao_imagem não pode ser nulo.")
	private float largura;

	/** Padrão 0.0 points. **/
	private float coordenadaX;
	/** Padrão 0.0 points. **/
	private float coordenadaY;
	private String posicao;
	private String pagina;
	private int numeroPagina;

	/** Indica o campo para a materialização da assinatura digital no PDF. **/
	private String campoAssinatura;

	/** Indica a posição da borda em relação a imagem. **/
	private String posicaoBorda;

	/** Indica a rotação da borda em volta da imagem. **/
	private String rotacaoImagemBorda;

	/** Representa a proporção da imagem, logo do aspecto, largura e altura. **/
	private int proporcaoImagem;

	/** Indica se a imagem deve ser invertida ou não **/
	private boolean imagemInvertida;

	{
		proporcaoImagem = 0;
	}

	public int getProporcaoImagem() {
		return proporcaoImagem;
	}

	public void setProporcaoImagem(int proporcaoImagem) {
		this.proporcaoImagem = proporcaoImagem;
	}

	public boolean getImagemInvertida() {
		return imagemInvertida;
	}
	public void setImagemInvertida(boolean imagemInvertida) {
		this.imagemInvertida = imagemInvertida;
	}

	public float getAltura() {
		return altura;
	}

	public void setAltura(float altura) {
		this.altura = altura;
	}

	public float getLargura() {
		return largura;
	}

	public void setLargura(float largura) {
		this.largura = largura;
	}

	public float getCoordenadaX() {
		return coordenadaX;
	}

	public void setCoordenadaX(float coordenadaX) {
		this.coordenadaX = coordenadaX;
	}

	public float getCoordenadaY() {
		return coordenadaY;
	}

	public void setCoordenadaY(float coordenadaY) {
		this.coordenadaY = coordenadaY;
	}

	public String getPosicao() {
		return posicao;
	}

	public void setPosicao(String posicao) {
		this.posicao = posicao;
	}

	public String getPagina() {
		return pagina;
	}

	public void setPagina(String pagina) {
		this.pagina = pagina;
	}

	/**
	 * @return the campoAssinatura
	 */
	public String getCampoAssinatura() {
		return campoAssinatura;
	}

	/**
	 * @param campoAssinatura the campoAssinatura to set
	 */
	public void setCampoAssinatura(final String campoAssinatura) {
		this.campoAssinatura = campoAssinatura;
	}

	/**
	 * @return the numeroPagina
	 */
	public int getNumeroPagina() {
		return numeroPagina;
	}

	/**
	 * @param numeroPagina the numeroPagina to set
	 */
	public void setNumeroPagina(final int numeroPagina) {
		this.numeroPagina = numeroPagina;
	}

	/**
	 * @return the posicaoBorda
	 */
	public String getPosicaoBorda() {
		return posicaoBorda;
	}

	/**
	 * @param posicaoBorda the posicaoBorda to set
	 */
	public void setPosicaoBorda(final String posicaoBorda) {
		this.posicaoBorda = posicaoBorda;
	}

	/**
	 * @return the rotacao
	 */
	public String getRotacaoImagemBorda() {
		return rotacaoImagemBorda;
	}

	/**
	 * @param rotacao the rotacao to set
	 */
	public void setRotacaoImagemBorda(String rotacao) {
		this.rotacaoImagemBorda = rotacao;
	}

	@Override
	public String toString() {
		final StringBuilder texto = new StringBuilder();
		texto.append("altura=" + altura);
		texto.append(",largura=" + largura);
		texto.append(",coordenadaX=" + coordenadaX);
		texto.append(",coordenadaY=" + coordenadaY);
		if (posicao != null && !posicao.isEmpty()) {
			texto.append(",posicao=" + posicao);
		}
		if (posicaoBorda != null && !posicaoBorda.isEmpty()) {
			texto.append(",posicaoBorda=" + posicaoBorda);
		}
		if (rotacaoImagemBorda != null && !rotacaoImagemBorda.isEmpty()) {
			texto.append(",rotacaoImagemBorda=" + rotacaoImagemBorda);
		}
		if (pagina != null && !pagina.isEmpty()) {
			texto.append(",pagina=" + pagina);
		}
		if (numeroPagina != 0) {
			texto.append(",numeroPagina=" + numeroPagina);
		}
		texto.append(",imagemInvertida=" + imagemInvertida);
		texto.append(",proporcaoImagem=" + proporcaoImagem);
		texto.append(",campoAssinatura=" + campoAssinatura);

		return texto.toString();
	}
}
