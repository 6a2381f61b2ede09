// Draws a <b>widget</b>.
function widget() { return 1 < 2; }
