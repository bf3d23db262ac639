'use strict';
// Traducción palabra por palabra con los catálogos de la app; nada sale del origen de la app.
const catalogos = {};

function catalogo(idioma) {
  if (!catalogos[idioma]) {
    catalogos[idioma] = fetch('catalogos/' + idioma + '.json').then((respuesta) => {
      if (!respuesta.ok) throw new Error(respuesta.status);
      return respuesta.json();
    });
    catalogos[idioma].catch(() => delete catalogos[idioma]);
  }
  return catalogos[idioma];
}

// Espacios y puntuación quedan; una palabra sin entrada queda como está escrita.
function traducir(texto, tabla) {
  return texto.replace(/[\p{L}\p{M}]+/gu, (palabra) => {
    const clave = palabra.toLowerCase();
    if (!Object.prototype.hasOwnProperty.call(tabla, clave)) return palabra;
    const traduccion = tabla[clave];
    return palabra[0] !== palabra[0].toLowerCase() ? traduccion[0].toUpperCase() + traduccion.slice(1) : traduccion;
  });
}

document.getElementById('traducir').addEventListener('click', () => {
  const texto = document.getElementById('texto').value;
  const resultado = document.getElementById('resultado');
  if (!texto.trim()) {
    resultado.textContent = 'Escribe un texto para traducir.';
    return;
  }
  catalogo(document.getElementById('idioma').value)
    .then((tabla) => { resultado.textContent = traducir(texto, tabla); })
    .catch(() => { resultado.textContent = 'No se pudo cargar el catálogo.'; });
});
