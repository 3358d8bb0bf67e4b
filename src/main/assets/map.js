// Shared by the four map pages: each page sets `places` ([name, latitude, longitude], ...) before loading this script.
// The app's bridge is `andromomap`; the app calls refreshCurrentLocationMarker, hideMyLocation and closeActiveInfoWindow.
var frame, info, myLocationButton, myPosition = null;

// Shows a point on OpenStreetMap's embedded map, with a marker on it.
function showOnMap(lat, lon) {
  var d = 0.01;
  frame.src = 'https://www.openstreetmap.org/export/embed.html?bbox=' +
    [lon - d, lat - d, lon + d, lat + d].join(',') + '&layer=mapnik&marker=' + lat + ',' + lon;
}

function openPlace(place) {
  var lat = place[1], lon = place[2];
  showOnMap(lat, lon);
  info.innerHTML = '';
  info.appendChild(document.createTextNode(place[0]));
  if (andromomap.isNavigationAppAvailable(lat, lon)) {
    var navigate = document.createElement('button');
    navigate.textContent = 'Navigate';
    navigate.onclick = function () { andromomap.navigateToLocation(lat, lon); };
    info.appendChild(navigate);
  }
  info.hidden = false;
}

function closeActiveInfoWindow() {
  info.hidden = true;
}

function hideMyLocation() {
  myLocationButton.hidden = true;
}

// reset: the position is new or more accurate; otherwise the last one is kept.
function refreshCurrentLocationMarker(reset) {
  if (andromomap.isLocationAvailable()) {
    if (reset || !myPosition) {
      myPosition = [andromomap.getLatitude(), andromomap.getLongitude()];
    }
    closeActiveInfoWindow();
    showOnMap(myPosition[0], myPosition[1]);
  }
}

document.addEventListener('DOMContentLoaded', function () {
  var style = document.createElement('style');
  style.textContent = 'body{margin:0;font:16px sans-serif;display:flex;flex-direction:column;height:100vh}' +
    'iframe{flex:1;border:0;width:100%}ul{margin:0;padding:0;list-style:none}' +
    'li,#info{padding:8px;border-top:1px solid #ccc}button{margin-left:8px}';
  document.head.appendChild(style);

  frame = document.createElement('iframe');
  info = document.createElement('div');
  info.id = 'info';
  info.hidden = true;
  myLocationButton = document.createElement('button');
  myLocationButton.textContent = 'My location';
  myLocationButton.onclick = function () { andromomap.refreshCurrentLocation(); };
  var list = document.createElement('ul');
  places.forEach(function (place) {
    var item = document.createElement('li');
    item.textContent = place[0];
    item.onclick = function () { openPlace(place); };
    list.appendChild(item);
  });
  [frame, info, list, myLocationButton].forEach(function (e) { document.body.appendChild(e); });
  showOnMap(places[0][1], places[0][2]);
});

window.addEventListener('pagehide', function () {
  andromomap.stopLocationRequest();
});
