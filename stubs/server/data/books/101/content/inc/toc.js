<a href="chapter1.html"><h1>The Light</h1><p>The keeper climbs the tower</p><div>1</div></a>
<a href="chapter2.html"><h1>The Storm</h1><p>A night of wind</p><div>2</div></a>
<a href="chapter3.html"><h1>The Ship</h1><p>Morning comes</p><div>3</div></a>
