'use strict';
// Lado de la página del puente con ViewerActivity: cada mensaje del puerto es una cadena JSON.
// Un fragmento lleva a lo sumo 196608 bytes, que dan 262144 caracteres base64.
const MAX_BYTES = 196608;
let puerto = null;
let documento = null;
let guardado = null;
const $ = (id) => document.getElementById(id);

function estado(texto) {
  $('estado').textContent = texto;
}

function abrir(nombre, bytes) {
  documento = {nombre, bytes};
  $('documento').textContent = nombre + ' (' + bytes.length + ' bytes)';
  $('guardar').disabled = false;
  estado('');
}

function enviar(mensaje) {
  if (!puerto) return estado('Sin conexión con Android.');
  puerto.postMessage(typeof mensaje === 'string' ? mensaje : JSON.stringify(mensaje));
}

function base64(bytes) {
  let binario = '';
  for (let i = 0; i < bytes.length; i += 8192) binario += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
  return btoa(binario);
}

// Cada respuesta {"ok":true} pide el siguiente fragmento; tras el último va "finish".
function seguirGuardado(respuesta) {
  if (respuesta.error) {
    guardado = null;
    return estado(respuesta.error);
  }
  if (respuesta.ok === false) {
    guardado = null;
    return estado('Guardado cancelado.');
  }
  if (guardado.cerrando) {
    guardado = null;
    return estado('Copia guardada.');
  }
  const bytes = guardado.bytes;
  if (guardado.posicion < bytes.length) {
    const parte = bytes.subarray(guardado.posicion, guardado.posicion + MAX_BYTES);
    guardado.posicion += parte.length;
    enviar('data:application/octet-stream;base64,' + base64(parte));
  } else {
    guardado.cerrando = true;
    enviar({type: 'finish'});
  }
}

function recibir(mensaje) {
  if (mensaje.type === 'open') {
    fetch('/incoming/' + encodeURIComponent(mensaje.token))
      .then((respuesta) => {
        if (!respuesta.ok) throw new Error(respuesta.status);
        return respuesta.arrayBuffer();
      })
      .then((datos) => abrir(mensaje.name, new Uint8Array(datos)))
      .catch(() => estado('No se pudo abrir ' + mensaje.name + '.'));
  } else if (mensaje.type === 'printed') {
    estado('Impresión terminada.');
  } else if (guardado) {
    seguirGuardado(mensaje);
  }
}

window.addEventListener('message', (evento) => {
  if (evento.data !== 'taller-port' || !evento.ports.length) return;
  puerto = evento.ports[0];
  puerto.onmessage = (m) => recibir(JSON.parse(m.data));
});

$('archivo').addEventListener('change', () => {
  const archivo = $('archivo').files[0];
  if (archivo) archivo.arrayBuffer().then((datos) => abrir(archivo.name, new Uint8Array(datos)));
});

$('guardar').addEventListener('click', () => {
  if (!documento || guardado) return;
  guardado = {bytes: documento.bytes, posicion: 0, cerrando: false};
  estado('Guardando…');
  enviar({type: 'save', name: documento.nombre, mime: 'application/pdf'});
});

$('imprimir').addEventListener('click', () => {
  estado('Imprimiendo…');
  enviar({type: 'print'});
});
