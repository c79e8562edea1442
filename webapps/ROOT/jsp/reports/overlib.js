/*
 * The tooltip functions that cewolf's image maps call: overlib(html, ...) shows the text (HTML)
 * in the page's div#overDiv next to the mouse pointer, nd() hides it. Written for this
 * application (the chart pages); only the text argument of overlib is used.
 */
(function () {
    var mouseX = 0, mouseY = 0;
    document.addEventListener("mousemove", function (e) {
        mouseX = e.pageX;
        mouseY = e.pageY;
        var div = document.getElementById("overDiv");
        if (div && div.style.visibility === "visible") {
            place(div);
        }
    });
    function place(div) {
        div.style.left = (mouseX + 12) + "px";
        div.style.top = (mouseY + 12) + "px";
    }
    window.overlib = function (text) {
        var div = document.getElementById("overDiv");
        if (!div) {
            return true;
        }
        div.innerHTML = "<div style=\"background:#ffffe1;border:1px solid #888;padding:3px 6px;"
            + "font:11px Arial,sans-serif;white-space:nowrap\">" + text + "</div>";
        place(div);
        div.style.visibility = "visible";
        return true;
    };
    window.nd = function () {
        var div = document.getElementById("overDiv");
        if (div) {
            div.style.visibility = "hidden";
        }
        return true;
    };
})();
