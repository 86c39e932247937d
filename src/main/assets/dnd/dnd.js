/* Gemeinsames Skript der Lückentext-Seiten: Frage (frage) und Auswertung (auswertung).
   Alle Eingaben kommen im Query-String; Meldungen an die App gehen als Navigation. */
var dnd = (function () {
  "use strict";

  function dekodieren(s) {
    s = s.replace(/\+/g, " ");
    try { return decodeURIComponent(s); } catch (e) { return s; }
  }

  function parameter() {
    var p = {}, paare = window.location.search.substring(1).split("&");
    for (var i = 0; i < paare.length; i++) {
      var k = paare[i].indexOf("=");
      if (k > 0) p[paare[i].substring(0, k)] = dekodieren(paare[i].substring(k + 1));
    }
    return p;
  }

  // Frage in Teile zerlegen: Stellen 1, 5, 9, ... sind Text, 3, 7, 11, ... Lücken.
  function zerlegen(frage) {
    var teile = (frage || "").split("bORDER"), ergebnis = [];
    for (var i = 1; i < teile.length; i += 2) {
      ergebnis.push(i % 4 == 1 ? { text: teile[i] } : { luecke: teile[i] });
    }
    return ergebnis;
  }

  function neu(tag, klasse, text) {
    var el = document.createElement(tag);
    if (klasse) el.className = klasse;
    if (text != null) el.textContent = text;
    return el;
  }

  function liste(s) {
    return (s || "").split("___").filter(function (t) { return t !== ""; });
  }

  function mischen(a) {
    for (var i = a.length - 1; i > 0; i--) {
      var j = Math.floor(Math.random() * (i + 1)), t = a[i];
      a[i] = a[j];
      a[j] = t;
    }
    return a;
  }

  // Hintergrund, Bild und Höhenmeldung; gibt den Absatz für den Fragetext zurück.
  function seite(p) {
    if (/^[0-9a-fA-F]{6}$/.test(p.color || "")) document.body.style.backgroundColor = "#" + p.color;
    if (p.image1) {
      var bild = neu("img", "bild");
      bild.src = p.image1;
      bild.onclick = function () { window.location.href = "ZoomImage"; };
      document.body.appendChild(bild);
    }
    window.addEventListener("load", function () { window.location.href = "OffsetHeight"; });
    return document.body.appendChild(neu("div", "frage"));
  }

  // Frageseite; mehrfach: eine Lücke nimmt mehrere Auswahlen auf.
  function frage(mehrfach) {
    var p = parameter(), absatz = seite(p);
    var lueckentext = p.type == "cloze2", wiederverwendbar = p.reusable == "t";
    var luecken = [], chips = [], texte = [], gewaehlt = null;

    zerlegen(p.question).forEach(function (teil) {
      if (teil.text != null) {
        absatz.appendChild(document.createTextNode(teil.text));
      } else if (lueckentext) {
        var feld = neu("input", "feld");
        feld.type = "text";
        feld.size = parseInt(p.length, 10) || 10;
        feld.autocomplete = "off";
        feld.addEventListener("input", melden);
        luecken.push(feld);
        absatz.appendChild(feld);
      } else {
        var l = { element: neu("span", "luecke"), chips: [] };
        l.element.onclick = function () { tippen(l); };
        luecken.push(l);
        absatz.appendChild(l.element);
        texte = texte.concat(liste(teil.luecke));
      }
    });
    if (lueckentext) return;

    var angebot = document.body.appendChild(neu("div", "angebot"));
    mischen(texte.concat(liste(p.distraktor))).forEach(function (text, i) {
      var c = { text: text, element: neu("span", "chip", text), benutzt: false };
      c.element.onclick = function () {
        gewaehlt = gewaehlt === i ? null : i;
        zeichnen();
      };
      chips.push(c);
      angebot.appendChild(c.element);
    });
    zeichnen();

    function inhalt(l) {
      return l.chips.map(function (i) { return chips[i].text; });
    }

    // Tipp auf eine Lücke: gewählte Auswahl einsetzen, sonst die Lücke leeren.
    function tippen(l) {
      if (gewaehlt === null && !l.chips.length) return;
      if (gewaehlt === null || !mehrfach) {
        l.chips.forEach(function (i) { chips[i].benutzt = false; });
        l.chips = [];
      }
      if (gewaehlt !== null) {
        if (l.chips.indexOf(gewaehlt) < 0) l.chips.push(gewaehlt);
        chips[gewaehlt].benutzt = !wiederverwendbar;
        gewaehlt = null;
      }
      zeichnen();
      melden();
    }

    function zeichnen() {
      chips.forEach(function (c, i) {
        c.element.style.display = c.benutzt ? "none" : "";
        c.element.className = i === gewaehlt ? "chip gewaehlt" : "chip";
      });
      luecken.forEach(function (l) {
        l.element.textContent = inhalt(l).join(", ") || "\u00a0";
        l.element.className = l.chips.length ? "luecke voll" : "luecke";
      });
    }

    // Alle Lücken an die App melden: ?0=wert&1=wert...
    function melden() {
      window.location.href = "?" + luecken.map(function (l, i) {
        return i + "=" + encodeURIComponent(lueckentext ? l.value : inhalt(l).join("___"));
      }).join("&");
    }
  }

  // Auswertung; ohne check zeigt sie die Lösung (Erklärung).
  function auswertung() {
    var p = parameter(), absatz = seite(p);
    var gruppen = p.check ? p.check.split(",") : null, nr = 0;

    zerlegen(p.question).forEach(function (teil) {
      if (teil.text != null) {
        absatz.appendChild(document.createTextNode(teil.text));
        return;
      }
      var werte = teil.luecke.split("___");
      if (!gruppen) {
        absatz.appendChild(neu("span", "loesung", werte.join(", ")));
      } else {
        var marken = (gruppen[nr] || "").split("___");
        werte.forEach(function (w, j) {
          absatz.appendChild(neu("span", marken[j] === "1" ? "richtig" : "falsch", w));
        });
      }
      nr++;
    });
  }

  return { frage: frage, auswertung: auswertung };
})();
