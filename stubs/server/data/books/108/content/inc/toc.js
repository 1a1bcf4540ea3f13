<a href="chapter1.html"><h1>Aurora</h1><p>The sky</p><div>1</div></a>
<a href="chapter2.html"><h1>Polar Night</h1><p>The long dark</p><div>2</div></a>
